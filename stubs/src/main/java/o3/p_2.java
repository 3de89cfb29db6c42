// Stands in for Cordova's CordovaPreferences (org.apache.cordova): preferences from config.xml.
package o3;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class p_2 {
    private final Map<String, String> values = new HashMap<>();

    /** Boolean preference; names are case-insensitive. */
    public boolean a(String name, boolean def) {
        String value = values.get(name.toLowerCase(Locale.ROOT));
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public void b(String name, String value) {
        values.put(name.toLowerCase(Locale.ROOT), value);
    }
}
