// Stands in for Firebase components' Dependency.
package j2;

public final class l_2 {
    /** The type needed. */
    public final u_2 a;
    /** 0 optional, 1 required, 2 set. */
    public final int b;
    /** 0 direct, 1 provider, 2 deferred. */
    public final int c;

    public l_2(u_2 type, int kind, int injection) {
        a = type;
        b = kind;
        c = injection;
    }
}
