/*
 * Robolectric tests that drive MainActivity and check what reaches Capacitor plugins and the web
 * page. Page.start, given Probe or nothing, builds the running activity. The tests then read
 * Probe's recorded events, the bridge's saved call and the last JavaScript evaluated on the web
 * view. They cover lifecycle forwarding and handler-thread shutdown, activity results,
 * notification taps, the licence-expired signal, and restoring a pending call after the activity
 * is recreated.
 */
package com.landavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import app.bridge.LicenseState;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {
    /**
     * Looks up the Probe plugin instance that the bridge registered under the name "Probe".
     */
    private static Probe probe(MainActivity a) {
        return (Probe) a.bridge.plugins.get("Probe").getInstance();
    }

    private static String lastScript(MainActivity a) {
        return shadowOf(a.bridge.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void lifecycleReachesPlugins() throws Exception {
        Page p = Page.start(Probe.class);
        Probe probe = probe(p.activity);
        // Setup already delivers an intent entry reading null, then start and resume, so the list
        // is cleared before the sequence under test.
        assertEquals(List.of("intent null", "start", "resume"), probe.events);
        probe.events.clear();
        Configuration turned = new Configuration(p.activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Restart must be followed by start, and the new intent must arrive after the
        // configuration change, so every callback is forwarded in order.
        p.controller.pause().stop().restart().resume().configurationChange(turned);
        p.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        p.controller.pause().stop().destroy();
        assertEquals(List.of("pause", "stop", "restart", "start", "resume", "config", "intent android.intent.action.VIEW",
                "pause", "stop", "destroy"), probe.events);
        // After destroy, "App destroyed" is logged under the Capacitor tag, and the bridge's
        // handler thread must end within two seconds.
        assertTrue(ShadowLog.getLogsForTag("Capacitor").stream().anyMatch(l -> l.msg.equals("App destroyed")));
        p.activity.bridge.handlerThread.join(2000);
        assertFalse(p.activity.bridge.handlerThread.isAlive());
    }

    @Test
    public void resultForPluginCodeReachesPluginWithPendingCall() throws Exception {
        Page p = Page.start(Probe.class);
        MainActivity a = p.activity;
        PluginCall pending = new PluginCall(a.bridge.msgHandler, "Probe", "7", "echo", new JSObject());
        a.bridge.savedCall = pending;
        // Request code 77 reaches Probe along with the saved call, which is then cleared. Code 5
        // produces no event, and -1 is RESULT_OK.
        a.onActivityResult(77, Activity.RESULT_OK, null);
        a.onActivityResult(5, Activity.RESULT_OK, null);
        assertEquals(List.of("intent null", "start", "resume", "result 77 -1"), probe(a).events);
        assertSame(pending, probe(a).resultCall);
        assertNull(a.bridge.savedCall);
    }

    @Test
    public void notificationTapIsStoredAndPageToldToResume() {
        // The notificationId extra on the launch intent, and on a later new intent, is written to
        // the same preferences AppHelpers.setNotificationId uses, with the later id replacing the
        // earlier one.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("notificationId", "42");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        SharedPreferences push = c.get().getSharedPreferences("landavel_push", Context.MODE_PRIVATE);
        assertEquals("42", push.getString("tap", ""));
        c.newIntent(new Intent().putExtra("notificationId", "77"));
        assertEquals("77", push.getString("tap", ""));
        assertTrue(lastScript(c.get()).startsWith("window.LandaVelNotificationEvents?.resume("));
    }

    @Test
    public void expiredLicenceIsToldOnceOnResume() {
        // With LicenseState.expired set, the next resume evaluates the licenseExpired script and
        // clears the flag. A second resume then evaluates the notification resume script instead.
        Page p = Page.start();
        LicenseState.expired = true;
        p.controller.pause().resume();
        assertEquals("window.LandaVelAppEvents?.licenseExpired()", lastScript(p.activity));
        assertFalse(LicenseState.expired);
        p.controller.pause().resume();
        assertTrue(lastScript(p.activity).startsWith("window.LandaVelNotificationEvents?.resume("));
    }

    @Test
    public void pendingCallSurvivesRecreation() throws Exception {
        Page p = Page.start(Probe.class);
        // The rebuilt call keeps plugin id, method and data across a state save and a new
        // activity, but its callback id becomes -1.
        PluginCall pending = new PluginCall(p.activity.bridge.msgHandler, "Probe", "7", "echo", new JSObject("{\"a\":1}"));
        probe(p.activity).saveCall(pending);
        p.activity.bridge.savedCall = pending;
        Bundle saved = new Bundle();
        p.controller.saveInstanceState(saved);

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class);
        // Probe is added before setup so the recreated bridge registers it and can hand it the
        // restored call data, which appears under "_json".
        again.get().extraPluginClasses.add(Probe.class);
        MainActivity a = again.setup(saved).get();
        PluginCall rebuilt = a.bridge.savedCall;
        assertEquals(List.of("Probe", "-1", "echo", 1), List.of(rebuilt.pluginId, rebuilt.callbackId, rebuilt.methodName, rebuilt.data.getInt("a")));
        assertEquals("{\"a\":1}", probe(a).restored.getString("_json"));
    }
}
