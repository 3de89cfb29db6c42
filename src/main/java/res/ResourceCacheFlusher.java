/*
 * Removes every entry from the given LongSparseArray; a null cache throws NullPointerException.
 */
package res;

import android.util.LongSparseArray;

/**
 * Empties a resource cache.
 */
public final class ResourceCacheFlusher {
    private ResourceCacheFlusher() {
    }

    public static void cacheFlush(LongSparseArray cache) {
        cache.clear();
    }
}
