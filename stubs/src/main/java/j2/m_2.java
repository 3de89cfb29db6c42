// Stands in for Firebase components' DependencyCycleException.
package j2;

import java.util.List;

public final class m_2 extends RuntimeException {
    /** The components in the cycle. */
    public final List a;

    public m_2(List components) {
        super("Dependency cycle detected: " + components);
        a = components;
    }
}
