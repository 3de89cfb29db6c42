/*
 * Tests of the page-to-native call path. Posted calls resolve or reject as replies, an unknown
 * plugin is rejected, an unknown method only logs, saved listener calls receive every event, and a
 * denied permission is recorded. Probe is registered only for the first test. plugin() reads a
 * plugin instance from the bridge's registry by id.
 */
package com.landavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallTest {
    private static Plugin plugin(Page p, String id) {
        return p.activity.bridge.plugins.get(id).getInstance();
    }

    @Test
    public void pageCallsResolveOrRejectThroughFromNative() throws Exception {
        Page p = Page.start(Probe.class);
        JSONObject echo = p.call("Probe", "echo", "{\"value\":{\"a\":1}}");
        // Probe records which handler ran echo, and the recorded entry is matched as an exact
        // string.
        assertTrue(((Probe) plugin(p, "Probe")).events.contains("echo on CapacitorPlugins"));
        assertTrue(echo.getBoolean("success"));
        assertEquals(1, echo.getJSONObject("data").getInt("a"));

        // A stored tap id is returned once by consumeTap and removed from the landavel_push file.
        p.activity.getSharedPreferences("landavel_push", Context.MODE_PRIVATE).edit().putString("tap", "42").commit();
        JSONObject tap = p.call("AppNotifications", "consumeTap", "{}");
        assertEquals("42", tap.getJSONObject("data").getString("id"));
        assertFalse(p.activity.getSharedPreferences("landavel_push", Context.MODE_PRIVATE).contains("tap"));

        // A categoryMask of 9 is rejected with the plugin's own error message.
        JSONObject badMask = p.call("AppNotifications", "setCategories", "{\"categoryMask\":9}");
        assertFalse(badMask.getBoolean("success"));
        assertEquals("通知分類不正確", badMask.getJSONObject("error").getString("message"));
        assertEquals("Plugin not found: Nope", p.call("Nope", "x", "{}").getJSONObject("error").getString("message"));

        // An unknown method produces no reply of its own. After pumping, the four replies are
        // still those from echo, consumeTap, setCategories and the unknown plugin, and Capacitor
        // logs the failure instead.
        p.post("AppNotifications", "noSuchMethod", "{}");
        p.pump(100);
        assertEquals(4, p.replies().size());
        assertTrue(ShadowLog.getLogsForTag("Capacitor").stream().anyMatch(l -> l.msg.equals("Unable to execute plugin method")));
    }

    @Test
    public void listenersGetEveryEvent() throws Exception {
        Page p = Page.start();
        // addListener keeps its call in savedCalls under its callback id, so each notifyListeners
        // becomes a separate reply with save true and that same callbackId, in the order sent.
        String id = p.post("AppUpdater", "addListener", "{\"eventName\":\"downloadProgress\"}");
        p.pump(50);
        assertTrue(p.activity.bridge.savedCalls.containsKey(id));
        plugin(p, "AppUpdater").notifyListeners("downloadProgress", new JSObject().put("progress", 50));
        plugin(p, "AppUpdater").notifyListeners("downloadProgress", new JSObject().put("progress", 100));
        p.pump(50);
        assertEquals(2, p.replies().size());
        for (int i = 0; i < 2; i++) {
            JSONObject r = p.replies().get(i);
            assertEquals(id, r.getString("callbackId"));
            assertTrue(r.getBoolean("save"));
            assertEquals(i == 0 ? 50 : 100, r.getJSONObject("data").getInt("progress"));
        }
    }

    @Test
    public void aDeniedPermissionIsRemembered() throws Exception {
        Page p = Page.start();
        // Enabling notifications requests a permission; answering the request with denied must
        // leave the notifications permission in state DENIED.
        p.post("AppNotifications", "setEnabled", "{\"enabled\":true}");
        p.pump(100);
        PermissionsRequest asked = shadowOf(p.activity).getLastRequestedPermission();
        p.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionState.DENIED, plugin(p, "AppNotifications").getPermissionState("notifications"));
    }
}
