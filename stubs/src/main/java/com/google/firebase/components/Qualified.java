// Stands in for Firebase components' Qualified (a type a component provides or needs).
package com.google.firebase.components;

public final class Qualified {
    private final Class type;

    public Qualified(Class type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Qualified && ((Qualified) o).type.equals(type);
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
