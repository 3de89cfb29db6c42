/*
 * Maps names to transport backends using a copy taken at construction, so later changes to the
 * caller's map do not affect lookups. Unknown names yield null.
 */
package backend;

import java.util.HashMap;
import java.util.Map;

import transport.DataBackend;

/**
 * The transport backends known by name.
 */
public final class BackendRegistry {
    private final Map<String, DataBackend> backends;

    public BackendRegistry(Map<String, DataBackend> backends) {
        this.backends = new HashMap<>(backends);
    }

    /**
     * Returns the backend registered under name, or null.
     */
    public DataBackend getBackend(String name) {
        return backends.get(name);
    }
}
