/*
 * Defines the two channel ids. createChannel builds only the announcements channel, and create
 * returns a builder for notifications on the expiry channel that ExpiryChannel builds.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The app's notification channels (API 26+): server announcements and licence expiry reminders. */
public final class NotificationBuilderFactory {
    public static final String ANNOUNCEMENTS = "landavel_announcements";
    public static final String EXPIRY = "landavel_expiry";

    private NotificationBuilderFactory() {}

    public static NotificationChannel createChannel() {
        return new NotificationChannel(ANNOUNCEMENTS, "LandaVel 通知", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder create(Context context) {
        // The Builder constructor that takes a channel id exists only from API 26.
        return new Notification.Builder(context, EXPIRY);
    }
}
