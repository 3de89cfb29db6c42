// Stands in for an androidx API-26 outline class that builds the expiry reminder channel.
package a0;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class f_2 {
    private f_2() {}

    public static NotificationChannel A() {
        return new NotificationChannel("landavel_expiry", "授權到期提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void q(NotificationChannel channel) {
        channel.setDescription("序號到期前 24 小時提醒");
    }
}
