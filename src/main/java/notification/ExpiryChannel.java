// The expiry reminder channel (API 26+), with its name and description.
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * newChannel builds the expiry channel with default importance, and describe sets its description.
 * Both must be called to get a described channel.
 */
public final class ExpiryChannel {
    private ExpiryChannel() {}

    public static NotificationChannel newChannel() {
        return new NotificationChannel(NotificationBuilderFactory.EXPIRY, "授權到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void describe(NotificationChannel channel) {
        channel.setDescription("序號到期前 24 小時提醒");
    }
}
