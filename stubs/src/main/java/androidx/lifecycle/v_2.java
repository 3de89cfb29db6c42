// Stands in for R8-merged androidx.lifecycle static helpers whose calls here do nothing.
package androidx.lifecycle;

public final class v_2 {
    private v_2() {}

    /** Stands where an unused builder value is passed. */
    public static void g(Object unused) {}

    /** Would tell the app-status listener; none is ever set. */
    public static void k(Object listener) {}
}
