// Stands in for Firebase components' Dependency.
package com.google.firebase.components;

public final class Dependency {
    /** The type needed. */
    public final Qualified a;
    /** 0 optional, 1 required, 2 set. */
    public final int b;
    /** 0 direct, 1 provider, 2 deferred. */
    public final int c;

    public Dependency(Qualified type, int kind, int injection) {
        a = type;
        b = kind;
        c = injection;
    }
}
