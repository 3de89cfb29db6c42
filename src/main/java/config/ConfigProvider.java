package config;

import android.content.Context;
import android.content.res.Resources;

/** The push messaging configuration read from the app's string resources (google_services.xml). */
public final class ConfigProvider {
    public final String applicationId;
    public final String senderId;
    public final String apiKey;
    public final String projectId;

    private ConfigProvider(String applicationId, String senderId, String apiKey, String projectId) {
        this.applicationId = applicationId;
        this.senderId = senderId;
        this.apiKey = apiKey;
        this.projectId = projectId;
    }

    // Null when the resources carry no google_app_id: push is then not configured.
    public static ConfigProvider load(Context context) {
        String applicationId = read(context, "google_app_id");
        if (applicationId == null || applicationId.trim().isEmpty()) return null;
        return new ConfigProvider(applicationId, read(context, "gcm_defaultSenderId"),
                read(context, "google_api_key"), read(context, "project_id"));
    }

    private static String read(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }
}
