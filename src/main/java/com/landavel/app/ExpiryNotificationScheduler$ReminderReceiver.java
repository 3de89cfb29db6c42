/*
 * Turns a fired reminder alarm into one system notification that opens MainActivity. It maps the
 * key to a slot and drops alarms that are past due, stale or already shown. It then posts the
 * notification only if notifications are permitted. The per-key expiry and the key_delivered flag
 * live in the landavel_expiry_reminders preferences shared with the scheduling side, so each
 * stored expiry is announced at most once.
 */
package com.landavel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import compat.NotificationChannels;

import app.session.AppSessionHelper;

import notification.NotificationBuilderFactory;

import permission.PermissionHelper;

/** 到期前提醒接收器，確認服務狀態後送出系統通知。 */
public final class ExpiryNotificationScheduler$ReminderReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        // Only "gm" (slot 0) and "bj" (slot 1) are recognised; a null or unknown key becomes -1
        // and the broadcast is ignored.
        int index = "gm".equals(key) ? 0 : "bj".equals(key) ? 1 : -1;
        if (index < 0) {
            return;
        }

        long expiry = intent.getLongExtra("expiry", 0L);
        SharedPreferences sharedPreferences = context.getSharedPreferences("landavel_expiry_reminders", 0);
        // An alarm whose expiry no longer equals the stored one is stale, for example after a
        // newer expiry replaced it; a 0 or past expiry is dropped too.
        if (expiry <= System.currentTimeMillis()
                || expiry != sharedPreferences.getLong(key, 0L)
                || sharedPreferences.getBoolean(key + "_delivered", false)) {
            return;
        }
        // Without the runtime grant on API 33+ nothing is marked delivered, so a later alarm for
        // the same expiry can still notify.
        if (Build.VERSION.SDK_INT >= 33
                && PermissionHelper.checkSelf(context, "android.permission.POST_NOTIFICATIONS") != 0) {
            return;
        }

        AppSessionHelper.createNotificationChannel(context);
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // index + 1 serves as both request code and notification id, so the two slots never
        // overwrite each other's intent or notification.
        PendingIntent openApp = PendingIntent.getActivity(
                context,
                index + 1,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannels.ensure();
            builder = NotificationBuilderFactory.create(context);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder
                .setSmallIcon(R.drawable.ic_notification_bell)
                .setContentTitle("序號即將到期")
                .setContentText("您的" + AppSessionHelper.SERVICE_NAMES[index] + "授權將於 24 小時內到期，請至會員頁查看。")
                .setContentIntent(openApp)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(index + 1, notification);
            sharedPreferences.edit()
                    .putBoolean(key + "_delivered", true)
                    .apply();
        }
    }
}
