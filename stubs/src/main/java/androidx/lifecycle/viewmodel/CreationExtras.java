// Stands in for androidx.lifecycle's CreationExtras (MutableCreationExtras and its keys).
package androidx.lifecycle.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class CreationExtras {
    /** Extras with no values; ViewModelProvider copies them before adding its key. */
    public static final CreationExtras EMPTY = new CreationExtras();

    private final Map<Key, Object> values = new LinkedHashMap<>();

    public CreationExtras() {
    }

    public CreationExtras(CreationExtras other) {
        values.putAll(other.values);
    }

    /** Returns the value under key, or null. */
    public Object a(Key key) {
        return values.get(key);
    }

    /**
     * Writing works on any instance, EMPTY included, while AndroidX's plain CreationExtras and its
     * empty instance are read-only.
     */
    public void b(Key key, Object value) {
        values.put(key, value);
    }

    /** A key compared by identity. */
    public static final class Key {
        /** The key under which a view model is stored in its ViewModelStore. */
        public static final Key VIEW_MODEL_KEY = new Key();
    }
}
