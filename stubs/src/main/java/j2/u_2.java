// Stands in for Firebase components' Qualified (a type a component provides or needs).
package j2;

public final class u_2 {
    private final Class type;

    public u_2(Class type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof u_2 && ((u_2) o).type.equals(type);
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
