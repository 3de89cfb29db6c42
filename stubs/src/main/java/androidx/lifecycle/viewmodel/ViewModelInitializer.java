// Stands in for androidx.lifecycle's ViewModelInitializer.
package androidx.lifecycle.viewmodel;

public final class ViewModelInitializer {
    /** The view model class this initializer creates. */
    public final Class clazz;

    public ViewModelInitializer(Class clazz) {
        this.clazz = clazz;
    }

    /** Creates an instance through the class's public no-arg constructor. */
    public Object b() {
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + clazz, e);
        }
    }
}
