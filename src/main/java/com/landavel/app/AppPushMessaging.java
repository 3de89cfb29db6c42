/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are passed to PushRegistration. Incoming
 * data messages are posted as local notifications only after several checks pass in order: push
 * support, the app's enabled flag, the stored category mask, and a numeric notificationId. A tap
 * opens MainActivity with that id as an extra.
 */
package com.landavel.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import compat.NotificationChannels;

import notification.NotificationBuilderFactory;

import push.PushRegistration;

import androidx.core.app.NotificationCompat;

public class AppPushMessaging extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        PushRegistration.registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!PushRegistration.hasPushSupport(this) || !PushRegistration.isEnabledFlag(this)) return;
        // A message without a category falls through to bit 1.
        String category = message.getData().getOrDefault("category", null);
        // Each category owns one bit of the stored category mask.
        int required = "security".equals(category) ? 2 : "membership".equals(category) ? 4 : 1;
        // Worked case: mask 5 (bits 1 and 4) with category "security" needs bit 2; 5 & 2 = 0, so
        // the message is dropped.
        if ((getSharedPreferences("landavel_push", MODE_PRIVATE).getInt("category_mask", 7) & required) == 0)
            return;
        String id = message.getData().getOrDefault("notificationId", null);
        // The id must be 1 to 16 ASCII digits, otherwise nothing is shown.
        if (id == null || !id.matches("[0-9]{1,16}")) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Notification channels exist only from API 26, so the channel is created just there
        // before posting.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels.ensure();
            manager.createNotificationChannel(NotificationBuilderFactory.createChannel());
        }
        Intent target = new Intent(this, MainActivity.class)
            .putExtra("notificationId", id)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the id's hash as the request code keeps intents for different ids apart.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id repeats. FLAG_IMMUTABLE is
        // required from API 31.
        PendingIntent pending = PendingIntent.getActivity(
            this,
            id.hashCode(),
            target,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        String title = message.getData().getOrDefault("title", null);
        String body = message.getData().getOrDefault("body", null);
        // A blank or missing title or body is replaced with fixed default text.
        if (title == null || title.trim().isEmpty()) title = "LandaVel 有新通知";
        if (body == null || body.trim().isEmpty()) body = "開啟通知中心查看內容。";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "landavel_announcements");
        builder.mNotification.icon = R.drawable.ic_notification_bell;
        // limitCharSequenceLength caps very long text before it is put into the notification.
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title);
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.mBigText = NotificationCompat.Builder.limitCharSequenceLength(body);
        builder.setStyle(style);
        builder.mContentIntent = pending;
        builder.setAutoCancel(true);
        // The tag includes the id with a fixed numeric id 0, so a repeated notificationId replaces
        // the earlier notification instead of adding another.
        manager.notify("landavel-notice-" + id, 0, builder.build());
    }
}
