// Stands in for androidx.core.app.NotificationCompat: its Builder and BigTextStyle.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    // Stands in for NotificationCompat.Builder.
    public static class Builder {
        private static final int MAX_CHARS = 5 * 1024;

        public final Context mContext;
        public final String channelId;
        public final Notification mNotification = new Notification();
        public CharSequence mContentTitle;
        public CharSequence mContentText;
        public PendingIntent mContentIntent;
        public BigTextStyle style;
        public boolean autoCancel;

        public Builder(Context context, String channelId) {
            this.mContext = context;
            this.channelId = channelId;
            mNotification.when = System.currentTimeMillis();
        }

        public static CharSequence limitCharSequenceLength(CharSequence text) {
            if (text == null || text.length() <= MAX_CHARS) return text;
            return text.subSequence(0, MAX_CHARS);
        }

        /**
         * Setters here return nothing, while AndroidX's return the Builder for chaining.
         */
        public void setStyle(BigTextStyle style) {
            this.style = style;
        }

        public void setAutoCancel(boolean autoCancel) {
            this.autoCancel = autoCancel;
        }

        public Notification build() {
            Notification.Builder builder = new Notification.Builder(mContext, channelId)
                    .setWhen(mNotification.when)
                    .setSmallIcon(mNotification.icon)
                    .setContentTitle(mContentTitle)
                    .setContentText(mContentText)
                    .setContentIntent(mContentIntent)
                    .setAutoCancel(autoCancel);
            // Only the big text is carried over, since this stub's style has no title or summary
            // fields, unlike AndroidX's.
            if (style != null) builder.setStyle(new Notification.BigTextStyle().bigText(style.mBigText));
            return builder.build();
        }
    }

    // Stands in for NotificationCompat.BigTextStyle.
    public static class BigTextStyle {
        public CharSequence mBigText;
    }
}
