// Stands in for Play services' GoogleApiClient.ConnectionCallbacks.
package p1;

public interface e_2 {
}
