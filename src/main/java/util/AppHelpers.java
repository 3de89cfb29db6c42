/*
 * Static helpers: one records a tapped notification id in private shared preferences, and the
 * other forwards a feature query to WebMessageSupport.
 */
package util;

import android.content.Context;

/** Small app-wide helpers. */
public final class AppHelpers {
    private AppHelpers() {}

    /** Stores a tapped notification's id (1 to 16 digits) for AppNotifications.consumeTap. */
    public static void setNotificationId(Context context, String id) {
        // An id that is null, empty, not all digits or longer than 16 digits is silently ignored,
        // which leaves any previously stored id in place.
        if (id != null && id.matches("[0-9]{1,16}")) {
            context.getSharedPreferences("landavel_push", Context.MODE_PRIVATE).edit().putString("tap", id).apply();
        }
    }

    public static boolean isFeatureSupported(String feature) {
        return webmessage.WebMessageSupport.isFeatureSupported(feature);
    }
}
