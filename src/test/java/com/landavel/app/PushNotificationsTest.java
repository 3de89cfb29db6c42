/*
 * Robolectric tests for the AppNotifications plugin and the AppPushMessaging service, run against
 * AuthServer's users, devices and outbox. Each test starts from a cleared session and reset
 * PushRegistration flags, then drives the plugin through Page. To set up each case, tests write
 * the landavel_push preferences and the POST_NOTIFICATIONS grant directly. Effects on the server
 * are read back from AuthServer: the single device registration, and the messages it sends, which
 * are replayed into the service as messaging intents.
 */
package com.landavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.bridge.AuthApi;
import app.bridge.AuthSession;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

import push.PushRegistration;
import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    static final String POST = "android.permission.POST_NOTIFICATIONS";
    final Application app = RuntimeEnvironment.getApplication();
    Page p;

    @Before
    public void start() throws Exception {
        // The session and PushRegistration flags are static, so they are reset before each start;
        // otherwise a sync or failure left by an earlier test would show up in status.
        AuthSession.clearSession();
        PushRegistration.synced = false;
        PushRegistration.registrationFailed = false;
        // The user must exist before AuthTest.login can sign in.
        AuthServer.addUser("amy", "secret-pw1", "amy@mail.example");
        p = Page.start();
    }

    JSONObject reply(String method, String options) throws Exception {
        // call waits up to 15 s. A null reply fails the test with the method name as the message.
        JSONObject r = p.call("AppNotifications", method, options);
        assertNotNull(method, r);
        return r;
    }

    JSONObject data(String method, String options) throws Exception {
        JSONObject r = reply(method, options);
        // On failure the message is the whole reply, which includes the plugin's error.
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    SharedPreferences push() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences("landavel_push", 0);
    }

    /** The one registration the auth server holds. */
    static JSONObject device() throws Exception {
        Map<String, String> devices = AuthServer.devices();
        // Asserting the size makes any extra registration fail the test, with the full map as the
        // message.
        assertEquals(devices.toString(), 1, devices.size());
        return new JSONObject(devices.values().iterator().next());
    }

    /** Starts the push service with an intent, as the push host does. */
    static void deliver(Intent intent) throws Exception {
        // create followed by startCommand runs the service for the intent the way the system
        // would, with start id 1.
        Robolectric.buildService(AppPushMessaging.class, intent).create().startCommand(0, 1);
        // This waits for the empty task to finish. If AuthApi.executor runs tasks in submission
        // order, the service's earlier server calls have also finished by then.
        AuthApi.executor.submit(() -> { }).get();
    }

    @Test
    public void statusComesFromTheStoredState() throws Exception {
        // With no token, no enabled flag and no grant, status reports these values; 7 is the mask
        // when none is stored.
        JSONObject s = data("status", "{}");
        assertFalse(s.getBoolean("enabled"));
        assertEquals("prompt", s.getString("permission"));
        assertTrue(s.getBoolean("configured"));
        assertFalse(s.getBoolean("registered"));
        assertFalse(s.getBoolean("registrationFailed"));
        assertEquals("", s.getString("registrationIssue"));
        assertFalse(s.getBoolean("synced"));
        assertEquals(7, s.getInt("categoryMask"));

        shadowOf(app).grantPermissions(POST);
        // A stored token makes registered true, and the stored mask of 5 replaces the 7.
        push().edit().putString("token", "t1").putInt("category_mask", 5).commit();
        s = data("status", "{}");
        assertTrue(s.getBoolean("enabled"));
        assertEquals("granted", s.getString("permission"));
        assertTrue(s.getBoolean("registered"));
        assertEquals(5, s.getInt("categoryMask"));

        // An explicit enabled=false outweighs the grant: enabled turns false and permission reads
        // denied even though the grant is still in place.
        push().edit().putBoolean("enabled", false).commit();
        s = data("status", "{}");
        assertFalse(s.getBoolean("enabled"));
        assertEquals("denied", s.getString("permission"));
    }

    @Test
    public void setEnabledAsksForTheGrantThenRegistersAndOffTellsTheServer() throws Exception {
        AuthTest.login(p);
        push().edit().putBoolean("enabled", false).commit();
        // post is used instead of call because the reply only arrives after the permission answer,
        // which the test has to give while the call is pending.
        String id = p.post("AppNotifications", "setEnabled", "{\"enabled\":true}");
        // Pumping lets the plugin get as far as requesting the permission.
        p.pump(200);
        PermissionsRequest request = shadowOf(p.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST}, request.requestedPermissions);
        shadowOf(app).grantPermissions(POST);
        // A grant result of 0 is PERMISSION_GRANTED. The app-level grant is set first, so any
        // permission check after the callback sees it.
        p.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        JSONObject on = p.reply(id);
        assertTrue(on.getJSONObject("data").getBoolean("success"));
        assertTrue(PushRegistration.isEnabledFlag(app));
        JSONObject device = device();
        assertEquals("amy", device.getString("username"));
        assertEquals("android", device.getString("platform"));
        assertEquals(push().getString("token", ""), device.getString("token"));
        assertTrue(device.getBoolean("enabled"));
        assertTrue(data("status", "{}").getBoolean("synced"));

        // Turning push off keeps the single device entry but marks it disabled on the server.
        assertTrue(data("setEnabled", "{\"enabled\":false}").getBoolean("success"));
        assertFalse(PushRegistration.isEnabledFlag(app));
        assertFalse(device().getBoolean("enabled"));
    }

    @Test
    public void syncCategoriesDetachAndSettings() throws Exception {
        AuthTest.login(p);
        shadowOf(app).grantPermissions(POST);
        AuthServer.failNext(2); // the new token's registration and the sync's own
        // With both requests failing, sync reports failure, while status still shows a stored
        // token, a failed registration and "connection" as the issue.
        assertFalse(data("sync", "{}").getBoolean("success"));
        JSONObject s = data("status", "{}");
        assertTrue(s.getBoolean("registered"));
        assertTrue(s.getBoolean("registrationFailed"));
        assertEquals("connection", s.getString("registrationIssue"));
        // The second sync succeeds because only two failures were queued.
        assertTrue(data("sync", "{}").getBoolean("success"));
        assertTrue(data("status", "{}").getBoolean("synced"));
        assertTrue(device().getBoolean("enabled"));

        JSONObject saved = data("setCategories", "{\"categoryMask\":3}");
        assertTrue(saved.getBoolean("success") && saved.getBoolean("saved"));
        // Calling without categoryMask gives an error reply, whose message is compared exactly,
        // and the stored mask stays 3.
        assertEquals("通知分類不正確", reply("setCategories", "{}").getJSONObject("error").getString("message"));
        assertEquals(3, push().getInt("category_mask", 7));

        // detach clears the local enabled flag and disables the server entry.
        assertTrue(data("detach", "{}").getBoolean("success"));
        assertFalse(PushRegistration.isEnabledFlag(app));
        assertFalse(device().getBoolean("enabled"));

        assertTrue(data("openSettings", "{}").getBoolean("success"));
        // openSettings starts the app notification settings screen for this package.
        Intent settings = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pushServiceSendsNewTokensAndPostsAcceptedMessages() throws Exception {
        AuthTest.login(p);
        shadowOf(app).grantPermissions(POST);
        // The new-token intent stores the rotated token locally and also sends it to the server.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "rotated-1"));
        assertEquals("rotated-1", push().getString("token", ""));
        assertEquals("rotated-1", device().getString("token"));

        // Adding a notice makes the server send a message to the user's device; outbox entry 0
        // holds that message's token and data.
        long id = AuthServer.addNotice("amy", "membership", "會員通知", "內容");
        JSONObject sent = new JSONObject(AuthServer.outbox().get(0));
        assertEquals("rotated-1", sent.getString("token"));
        JSONObject data = sent.getJSONObject("data");
        deliver(message(data));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager shown = shadowOf(manager);
        // The notification is tagged with the notice id and uses notification id 0.
        Notification n = shown.getNotification("landavel-notice-" + id, 0);
        assertEquals("landavel_announcements", n.getChannelId());
        assertEquals("會員通知", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification reopens MainActivity with the notice id as a string extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(String.valueOf(id), tap.getStringExtra("notificationId"));

        // Cleared so that the final count only covers the three deliveries below.
        manager.cancelAll();
        push().edit().putInt("category_mask", 3).commit(); // membership needs bit 4
        // With mask 3, this delivery must not post a notification.
        deliver(message(data));
        push().edit().putInt("category_mask", 7).commit();
        // With every category allowed again, an id of 12a still must not post anything.
        deliver(message(new JSONObject(data.toString()).put("notificationId", "12a")));
        push().edit().putBoolean("enabled", false).commit();
        // With the app's enabled flag off, delivery must not post, so all three deliveries leave
        // the manager empty.
        deliver(message(data));
        assertEquals(0, shown.size());
    }

    static Intent message(JSONObject data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Each data field is copied as a string extra; getString turns non-string values into
        // text.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, data.getString(key));
        }
        return intent;
    }
}
