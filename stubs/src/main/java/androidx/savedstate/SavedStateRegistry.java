// Stands in for androidx.savedstate's SavedStateRegistry.
package androidx.savedstate;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateRegistry {
    private final Bundle restored;
    private final Map<String, SavedStateProvider> providers = new LinkedHashMap<>();

    public SavedStateRegistry(Bundle restored) {
        this.restored = restored;
    }

    /** Returns and removes the restored state under key, or null. */
    public Bundle a(String key) {
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    /** The provider registered for saved-state handles, or null. */
    public SavedStateProvider b() {
        return providers.get("androidx.lifecycle.internal.SavedStateHandlesProvider");
    }

    /** Registers a provider; a key can be registered only once. */
    public void d(String key, SavedStateProvider provider) {
        if (providers.containsKey(key)) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
        providers.put(key, provider);
    }

    // Stands in for SavedStateRegistry.SavedStateProvider (nothing here saves state).
    public interface SavedStateProvider {
    }
}
