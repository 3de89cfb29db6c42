// Stands in for the bridge library's app state holder (active flag and status listener).
package u0;

public class c_2 {
    /** App is active (resumed and not stopped). */
    public boolean a;
    /** Status listener, never set. */
    public Object b;
}
