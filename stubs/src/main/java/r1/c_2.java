// Stands in for Play services' ClientSettings.
package r1;

public interface c_2 {
}
