// Stands in for androidx.lifecycle's ViewModelProvider.
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.InitializerViewModelFactory;

public final class ViewModelProvider {
    private final ViewModelStore store;
    private final InitializerViewModelFactory factory;
    private final CreationExtras extras;

    public ViewModelProvider(ViewModelStore store, InitializerViewModelFactory factory, CreationExtras extras) {
        this.store = store;
        this.factory = factory;
        this.extras = extras;
    }

    /** Returns the view model stored under key, creating and storing one of clazz if needed. */
    public Object get(String key, Class clazz) {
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
