// Stands in for androidx.lifecycle's ViewModelStore.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

public class ViewModelStore {
    private final Map<String, Object> models = new HashMap<>();

    public Object get(String key) {
        return models.get(key);
    }

    public void put(String key, Object viewModel) {
        // A replaced view model is dropped without being cleared, unlike AndroidX, which calls its
        // onCleared.
        models.put(key, viewModel);
    }
}
