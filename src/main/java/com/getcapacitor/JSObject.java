/*
 * JSONObject whose put overloads return JSObject for chaining and drop invalid entries instead of
 * throwing. fromJSONObject builds one from any JSONObject, key by key.
 */
package com.getcapacitor;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put never throws, for building plugin results. */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /**
     * A null source gives an empty object. Nested objects and arrays are shared with the source,
     * not copied.
     */
    public static JSObject fromJSONObject(JSONObject source) {
        JSObject copy = new JSObject();
        if (source != null) {
            for (Iterator<String> it = source.keys(); it.hasNext(); ) {
                String key = it.next();
                copy.put(key, source.opt(key));
            }
        }
        return copy;
    }

    @Override
    public JSObject put(String key, boolean value) {
        // Each primitive overload boxes its value and routes through put(String, Object), so they
        // all share its error handling.
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            // A null value removes the key instead of storing it.
            super.put(key, value);
        } catch (JSONException ignored) {
            // A null key or a non-finite number is left out.
        }
        return this;
    }
}
