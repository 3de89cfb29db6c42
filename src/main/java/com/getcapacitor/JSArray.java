/*
 * Thin JSONArray subclass. Its String constructor throws JSONException for text that is not a JSON
 * array.
 */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** JSON array used in plugin results. */
public class JSArray extends JSONArray {
    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
