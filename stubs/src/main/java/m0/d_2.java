// Stands in for androidx.lifecycle's InitializerViewModelFactory.
package m0;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class d_2 {
    private final g_2[] initializers;

    public d_2(g_2... initializers) {
        this.initializers = initializers;
    }

    /** Creates the view model with the matching initializer. */
    public Object create(Class clazz, CreationExtras extras) {
        for (g_2 initializer : initializers) {
            if (initializer.a.equals(clazz)) {
                return initializer.b();
            }
        }
        throw new IllegalArgumentException("No initializer set for given class " + clazz.getName());
    }
}
