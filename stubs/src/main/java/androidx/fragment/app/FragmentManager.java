// Stands in for androidx.fragment.app.FragmentManager: fragments kept by tag.
package androidx.fragment.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {
    private final Map<String, Object> fragments = new HashMap<>();

    public Object findFragmentByTag(String tag) {
        return fragments.get(tag);
    }

    /**
     * Adds and removes take effect at once, without the transactions AndroidX requires.
     */
    public void add(String tag, Object fragment) {
        fragments.put(tag, fragment);
    }

    public void remove(String tag) {
        fragments.remove(tag);
    }
}
