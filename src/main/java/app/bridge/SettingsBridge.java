/*
 * Exposes preferences to WebView JavaScript: a saved settings JSON string and an onboarding flag,
 * both kept in one private SharedPreferences file.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

public final class SettingsBridge {

    public final SharedPreferences preferences;

    public SettingsBridge(Context context) {
        preferences = context.getSharedPreferences("landavel_app_preferences", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String getMobileSettings() {
        // Returns null until saveMobileSettings has stored something.
        return preferences.getString("mobile_settings_json", null);
    }

    @JavascriptInterface
    public boolean hasSeenOnboarding() {
        return preferences.getBoolean("onboarding_seen", false);
    }

    @JavascriptInterface
    public void markOnboardingSeen() {
        preferences.edit().putBoolean("onboarding_seen", true).apply();
    }

    @JavascriptInterface
    public boolean saveMobileSettings(String settingsJson) {
        // Null, empty or over 1,048,576-character input is refused before parsing, so it never
        // reaches the JSON parser.
        if (settingsJson == null || settingsJson.isEmpty() || settingsJson.length() > 1024 * 1024) {
            return false;
        }
        try {
            // Only store text that parses as a JSON object.
            new JSONObject(settingsJson);
            // The original string is stored as given; apply() updates the in-memory copy at once,
            // so getMobileSettings sees it immediately.
            preferences.edit().putString("mobile_settings_json", settingsJson).apply();
            return true;
        } catch (Exception exception) {
            // On any parse failure the previously stored settings stay as they were.
            return false;
        }
    }
}
