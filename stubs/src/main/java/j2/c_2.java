// Stands in for Firebase components' Component.
package j2;

import java.util.Set;

public final class c_2 {
    /** The provided types; never empty. */
    public final Set<u_2> b;
    /** The dependencies. */
    public final Set<l_2> c;
    /** 0 value, 1 set. */
    public final int e;

    public c_2(Set<u_2> provided, Set<l_2> dependencies, int type) {
        if (provided.isEmpty()) {
            throw new IllegalArgumentException("A component must provide at least one type.");
        }
        b = provided;
        c = dependencies;
        e = type;
    }

    @Override
    public String toString() {
        return "Component<" + b + ">";
    }
}
