// Stands in for Firebase components' Component.
package com.google.firebase.components;

import java.util.Set;

public final class Component {
    /** The provided types; never empty. */
    public final Set<Qualified> b;
    /** The dependencies. */
    public final Set<Dependency> c;
    /** 0 value, 1 set. */
    public final int e;

    public Component(Set<Qualified> provided, Set<Dependency> dependencies, int type) {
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
