/*
 * Looks up the google_app_id string by resource name at run time and wraps it. A missing or blank
 * value gives null instead of an object.
 */
package config;

import android.content.Context;

/** The push messaging configuration read from the app's string resources (google_services.xml). */
public final class ConfigProvider {
    public final String applicationId;

    private ConfigProvider(String applicationId) {
        this.applicationId = applicationId;
    }

    // Null when the resources carry no google_app_id: push is then not configured.
    public static ConfigProvider load(Context context) {
        // getIdentifier returns 0 when no resource of that name exists.
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        String applicationId = id == 0 ? null : context.getString(id);
        return applicationId == null || applicationId.trim().isEmpty() ? null : new ConfigProvider(applicationId);
    }
}
