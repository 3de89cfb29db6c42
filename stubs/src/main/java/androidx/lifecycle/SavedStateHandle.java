// Stands in for androidx.lifecycle's SavedStateHandle.
package androidx.lifecycle;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateHandle {
    /** The value types a handle accepts. */
    public static final Class[] f = {
        Boolean.TYPE, boolean[].class, Double.TYPE, double[].class, Integer.TYPE, int[].class, Long.TYPE,
        long[].class, String.class, String[].class, Binder.class, Bundle.class, Byte.TYPE, byte[].class,
        Character.TYPE, char[].class, CharSequence.class, CharSequence[].class, ArrayList.class, Float.TYPE,
        float[].class, Parcelable.class, Parcelable[].class, Serializable.class, Short.TYPE, short[].class,
        SparseArray.class, Size.class, SizeF.class
    };

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Values come from restored if it is given, otherwise from defaults. */
    @SuppressWarnings("deprecation")
    public static SavedStateHandle createHandle(Bundle restored, Bundle defaults) {
        SavedStateHandle handle = new SavedStateHandle();
        Bundle source = restored != null ? restored : defaults;
        if (source != null) {
            // Each bundle entry is copied as it is, while AndroidX reads restored state from
            // parallel keys and values lists inside the bundle.
            for (String key : source.keySet()) {
                handle.values.put(key, source.get(key));
            }
        }
        return handle;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
