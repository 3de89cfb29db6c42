// Stands in for Play services' GoogleApiClient.OnConnectionFailedListener.
package p1;

public interface f_2 {
}
