// Stands in for androidx.lifecycle's InitializerViewModelFactory.
package androidx.lifecycle.viewmodel;

public final class InitializerViewModelFactory {
    private final ViewModelInitializer[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer... initializers) {
        this.initializers = initializers;
    }

    /** Creates the view model with the matching initializer. */
    public Object create(Class clazz, CreationExtras extras) {
        for (ViewModelInitializer initializer : initializers) {
            if (initializer.clazz.equals(clazz)) {
                // Unlike AndroidX, the extras never reach the initializer.
                return initializer.b();
            }
        }
        throw new IllegalArgumentException("No initializer set for given class " + clazz.getName());
    }
}
