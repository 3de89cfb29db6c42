// Stands in for Firebase components' CycleDetector: its graph node and dependency key.
package com.google.firebase.components;

import java.util.HashSet;

public final class CycleDetector {
    private CycleDetector() {
    }

    // Stands in for CycleDetector.ComponentNode (a component in the dependency graph).
    public static final class ComponentNode {
        public final Component a;
        /** Nodes this one depends on. */
        public final HashSet<ComponentNode> b = new HashSet<>();
        /** Nodes that depend on this one. */
        public final HashSet<ComponentNode> c = new HashSet<>();

        public ComponentNode(Component component) {
            a = component;
        }
    }

    // Stands in for CycleDetector.Dep (a type, and whether it is a set contribution).
    public static final class Dep {
        private final Qualified type;
        private final boolean set;

        public Dep(Qualified type, boolean set) {
            this.type = type;
            this.set = set;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Dep && ((Dep) o).type.equals(type) && ((Dep) o).set == set;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + (set ? 1 : 0);
        }
    }
}
