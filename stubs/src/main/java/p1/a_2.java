// Stands in for Play services' Api.ApiOptions.
package p1;

public interface a_2 {
}
