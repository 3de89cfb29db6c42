/*
 * Static wrapper that returns TypedArray.getType for one index, so callers can compare the result
 * with TypedValue constants.
 */
package fonts;

import android.content.res.TypedArray;

/**
 * Reads the value type of a TypedArray entry (TypedValue.TYPE_*, 1 = reference).
 */
public final class ResourceTypeReader {
    private ResourceTypeReader() {
    }

    public static int readType(TypedArray array, int index) {
        return array.getType(index);
    }
}
