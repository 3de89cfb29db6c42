// Stands in for Firebase components' Dep key (a type, and whether it is a set contribution).
package j2;

public final class k_2 {
    private final u_2 type;
    private final boolean set;

    public k_2(u_2 type, boolean set) {
        this.type = type;
        this.set = set;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof k_2 && ((k_2) o).type.equals(type) && ((k_2) o).set == set;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (set ? 1 : 0);
    }
}
