/*
 * Rebuilds the expiry reminders once the device has finished booting, but only when the reminder
 * preferences hold a non-empty user. It recreates the notification channel and then schedules both
 * reminder slots from their saved expiry times.
 */
package com.landavel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.session.AppSessionHelper;

/** 裝置重新開機後重新建立提醒。 */
public final class ExpiryNotificationScheduler$BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("landavel_expiry_reminders", 0);
        // A missing or empty user means there is nothing to restore, so no channel or alarm is set
        // up.
        if (sharedPreferences.getString("user", "").isEmpty()) {
            return;
        }

        AppSessionHelper.createNotificationChannel(context);
        // Slots 0 and 1 pair with REMINDER_KEYS; a slot with no stored expiry is passed as 0.
        for (int index = 0; index < 2; index++) {
            AppSessionHelper.scheduleReminder(
                    context,
                    sharedPreferences,
                    index,
                    sharedPreferences.getLong(AppSessionHelper.REMINDER_KEYS[index], 0L)
            );
        }
    }
}
