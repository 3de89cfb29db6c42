// Stands in for androidx.core.app.NotificationCompat.Builder (R8 short names).
package q;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class w_2 {
    private static final int MAX_CHARS = 5 * 1024;

    public final Context a;
    public final String channelId;
    public final Notification s = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public u_2 style;
    public boolean autoCancel;

    public w_2(Context context, String channelId) {
        this.a = context;
        this.channelId = channelId;
        s.when = System.currentTimeMillis();
    }

    // limitCharSequenceLength
    public static CharSequence b(CharSequence text) {
        if (text == null || text.length() <= MAX_CHARS) return text;
        return text.subSequence(0, MAX_CHARS);
    }

    // setStyle
    public void e(u_2 style) {
        this.style = style;
    }

    // setAutoCancel
    public void c(boolean autoCancel) {
        this.autoCancel = autoCancel;
    }

    // build
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(a, channelId)
                .setWhen(s.when)
                .setSmallIcon(s.icon)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setAutoCancel(autoCancel);
        if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.b));
        return builder.build();
    }
}
