// The expiry reminder channel (API 26+), with its name and description.
package a0;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import notification.NotificationBuilderFactory;

public final class f_2 {
    private f_2() {}

    public static NotificationChannel A() {
        return new NotificationChannel(NotificationBuilderFactory.EXPIRY, "授權到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void q(NotificationChannel channel) {
        channel.setDescription("序號到期前 24 小時提醒");
    }
}
