// Stands in for Play services' Api.Client.
package r1;

public interface f_2 {
}
