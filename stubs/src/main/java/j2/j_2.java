// Stands in for Firebase components' ComponentRuntime node (a component in the dependency graph).
package j2;

import java.util.HashSet;

public final class j_2 {
    public final c_2 a;
    /** Nodes this one depends on. */
    public final HashSet<j_2> b = new HashSet<>();
    /** Nodes that depend on this one. */
    public final HashSet<j_2> c = new HashSet<>();

    public j_2(c_2 component) {
        a = component;
    }
}
