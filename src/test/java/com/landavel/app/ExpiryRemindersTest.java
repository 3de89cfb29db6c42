/*
 * Tests of expiry reminders. syncExpiryNotifications schedules one AlarmManager alarm per licence
 * key ("gm" and "bj") from the session's expiry dates. The receiver posts only with the
 * POST_NOTIFICATIONS grant and only once for the current expiry. A boot broadcast reschedules what
 * landavel_expiry_reminders holds. Sessions are written straight into AuthSession.currentSession,
 * with dates derived from now, so alarm times can be compared exactly.
 */
package com.landavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import app.bridge.AuthSession;
import app.session.AppSessionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ExpiryRemindersTest {
    static final String POST = "android.permission.POST_NOTIFICATIONS";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;
    final Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager alarms;
    NotificationManager manager;
    ShadowNotificationManager shown;
    long now;

    @Before
    public void setUp() {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        manager = app.getSystemService(NotificationManager.class);
        shown = shadowOf(manager);
        // now is taken once per test, and every expected alarm time is computed from it.
        now = System.currentTimeMillis();
    }

    @After
    public void signOut() {
        // The session is static, so it is cleared here to keep it out of other test classes.
        AuthSession.clearSession();
    }

    /** The test's own activated session (the auth stand-in activates nothing). */
    static void activated(long gmExpiry, long bjExpiry) throws Exception {
        // The pattern keeps milliseconds and the offset, so the parsed expiry equals gmExpiry
        // exactly; this is what lets the gm trigger time be compared with assertEquals.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        AuthSession.currentSession = new JSONObject().put("token", "t").put("csrfToken", "c")
                .put("username", "amy").put("isActivated", true).put("expiryDate", iso.format(new Date(gmExpiry)))
                .put("bjActivated", true).put("bjExpiryDate", iso.format(new Date(bjExpiry)));
    }

    ScheduledAlarm alarm(String key) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Matches on the "key" extra of the alarm's saved intent; when no alarm matches, null
            // is returned and the caller fails with a NullPointerException.
            if (key.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("key"))) return a;
        }
        return null;
    }

    void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncSchedulesOneAlarmPerLicenceAndClearCancelsThem() throws Exception {
        Page p = Page.start();
        activated(now + 3 * DAY, now + 10 * 3_600_000L);
        JSONObject r = p.call("AppAuth", "syncExpiryNotifications", "{}");
        // Without the notification grant the sync reports enabled false and schedules nothing.
        assertFalse(r.getJSONObject("data").getBoolean("enabled"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        shadowOf(app).grantPermissions(POST);
        r = p.call("AppAuth", "syncExpiryNotifications", "{}");
        assertTrue(r.getJSONObject("data").getBoolean("enabled"));
        List<ScheduledAlarm> list = alarms.getScheduledAlarms();
        assertEquals(2, list.size());
        // gm expires in 3 days and is reminded one day early: now + 3·DAY − DAY = now + 2·DAY. bj
        // expires in 10 hours, less than a day away, so the test accepts any trigger from now + 5
        // s up to the current clock + 5 s.
        assertEquals(now + 2 * DAY, alarm("gm").getTriggerAtMs());
        long bj = alarm("bj").getTriggerAtMs();
        assertTrue(bj >= now + 5_000 && bj <= System.currentTimeMillis() + 5_000);
        assertNotNull(manager.getNotificationChannel("landavel_expiry"));

        assertTrue(p.call("AppAuth", "clearExpiryNotifications", "{}").getBoolean("success"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderPostsOnceForTheCurrentExpiryOnlyWithTheGrant() throws Exception {
        long bjExpiry = now + 10 * 3_600_000L;
        activated(now + 20 * 3_600_000L, bjExpiry);
        // Schedules directly through AppSessionHelper; gm expires in 20 hours and bj in 10, so
        // both alarms exist before any grant.
        AppSessionHelper.scheduleReminders(app, AuthSession.getSessionInfo(false));
        PendingIntent gm = alarm("gm").operation;
        PendingIntent bj = alarm("bj").operation;
        gm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Firing gm before the grant posts nothing.
        assertEquals(0, shown.size()); // no grant

        shadowOf(app).grantPermissions(POST);
        gm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // gm is posted with notification id 1; bj below uses id 2.
        Notification n = shown.getNotification(1);
        assertEquals("landavel_expiry", n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("電子輔助"));
        manager.cancelAll();
        // A repeat delivery for the same expiry posts nothing. A bj broadcast whose expiry differs
        // from the current one, or lies in the past, is also ignored, so nothing shows after
        // cancelAll.
        gm.send(); // already delivered
        Intent receiver = new Intent(app, ExpiryNotificationScheduler$ReminderReceiver.class).putExtra("key", "bj");
        broadcast(new Intent(receiver).putExtra("expiry", bjExpiry + 1)); // stale
        broadcast(new Intent(receiver).putExtra("expiry", now - 1)); // past
        assertEquals(0, shown.size());

        bj.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("21點輔助"));
    }

    @Test
    public void bootReschedulesTheStoredReminders() {
        // A stored user with one future and one past expiry. After BOOT_COMPLETED only gm is
        // rescheduled, again one day early, and the past bj entry gets no alarm.
        app.getSharedPreferences("landavel_expiry_reminders", 0).edit().putString("user", "amy")
                .putLong("gm", now + 3 * DAY).putLong("bj", now - 1_000).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 2 * DAY, alarm("gm").getTriggerAtMs());
    }
}
