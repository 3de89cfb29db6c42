// Stands in for androidx.lifecycle's ViewModelProvider.
package d;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class c_2 {
    private final ViewModelStore store;
    private final m0.d_2 factory;
    private final CreationExtras extras;

    public c_2(ViewModelStore store, m0.d_2 factory, CreationExtras extras) {
        this.store = store;
        this.factory = factory;
        this.extras = extras;
    }

    /** Returns the view model stored under key, creating and storing one of clazz if needed. */
    public Object k(String key, Class clazz) {
        Object existing = store.get(key);
        if (clazz.isInstance(existing)) {
            return existing;
        }
        CreationExtras copy = new CreationExtras(extras);
        copy.b(CreationExtras.Key.VIEW_MODEL_KEY, key);
        Object created = factory.create(clazz, copy);
        store.put(key, created);
        return created;
    }
}
