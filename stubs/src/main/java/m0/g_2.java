// Stands in for androidx.lifecycle's ViewModelInitializer.
package m0;

public final class g_2 {
    /** The view model class this initializer creates. */
    public final Class a;

    public g_2(Class clazz) {
        a = clazz;
    }

    /** Creates an instance through the class's public no-arg constructor. */
    public Object b() {
        try {
            return a.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + a, e);
        }
    }
}
