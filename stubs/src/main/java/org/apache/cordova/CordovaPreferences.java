// Stands in for Cordova's CordovaPreferences: preferences from config.xml.
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {
    private final Map<String, String> values = new HashMap<>();

    /** Boolean preference; names are case-insensitive. */
    public boolean getBoolean(String name, boolean def) {
        String value = values.get(name.toLowerCase(Locale.ROOT));
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void set(String name, String value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }
}
