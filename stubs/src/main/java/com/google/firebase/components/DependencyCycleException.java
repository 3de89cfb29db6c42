// Stands in for Firebase components' DependencyCycleException.
package com.google.firebase.components;

import java.util.List;

public final class DependencyCycleException extends RuntimeException {
    /**
     * This is a public field here; Firebase exposes it through getComponentsInCycle().
     */
    public final List componentsInCycle;

    public DependencyCycleException(List components) {
        super("Dependency cycle detected: " + components);
        componentsInCycle = components;
    }
}
