/*
 * Bridges web calls to native authentication and to the expiry reminders tied to the session, as
 * the Capacitor plugin "AppAuth". request and restoreSession hand their call to AuthApi.executor,
 * while syncExpiryNotifications runs on the main thread. The public run methods and
 * finishExpiryPermission do the actual work and settle each call with resolve or reject. Reminder
 * failures resolve with enabled false instead of rejecting, so the web side always gets an answer.
 */
package com.landavel.app;

import android.os.Build;
import android.util.Log;

import app.bridge.AppAuthRunnable;
import app.bridge.AuthSession;
import app.bridge.AuthApi;
import app.session.AppSessionHelper;

import com.getcapacitor.JSObject;
import com.getcapacitor.DeferredTask;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "AppAuth", permissions = @Permission(alias = "expiryNotifications", strings = { "android.permission.POST_NOTIFICATIONS" }))
public class AppAuth extends Plugin {
    @PluginMethod
    public void request(PluginCall call) {
        // A missing operation becomes an empty string and missing data an empty object, so
        // AuthApi.request never receives null for these two arguments.
        String operation = call.getString("operation", "");
        JSObject payload = call.getObject("data", new JSObject());
        AuthApi.executor.execute(new DeferredTask(this, operation, payload, call));
    }

    @PluginMethod
    public void restoreSession(PluginCall call) {
        AuthApi.executor.execute(new AppAuthRunnable(this, call, 1));
    }

    @PluginMethod
    public void syncExpiryNotifications(PluginCall call) {
        getBridge().executeOnMainThread(new AppAuthRunnable(this, call, 0));
    }

    public void runRequest(String operation, JSObject payload, PluginCall call) {
        try {
            // Converting the returned JSON into a JSObject can throw too; that failure is caught
            // below like any other.
            JSObject result = JSObject.fromJSONObject(AuthApi.request(getContext(), operation, payload, null));
            call.resolve(result);
        } catch (Exception exception) {
            // Only the exception's class name is logged, and the caller gets a fixed message
            // whatever the cause.
            Log.w("LandaVelAuth", "Native request failed: " + exception.getClass().getSimpleName());
            call.reject("認證服務暫時無法回應");
        }
    }

    public void runRestoreSession(PluginCall call) {
        try {
            call.resolve(JSObject.fromJSONObject(AuthApi.restoreSession(getContext())));
        } catch (Exception ignored) {
            call.reject("無法恢復登入，請稍後重試");
        }
    }

    public void runSyncExpiry(PluginCall call) {
        try {
            // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so it counts as
            // granted. This path never prompts: without the grant it resolves enabled false.
            if (Build.VERSION.SDK_INT < 33 || getPermissionState("expiryNotifications") == PermissionState.GRANTED) {
                finishExpiryPermission(call);
                return;
            }
            JSObject result = new JSObject();
            result.put("enabled", false);
            call.resolve(result);
        } catch (RuntimeException exception) {
            resolveNotificationsUnavailable(call, exception);
        }
    }

    // Shared fallback for reminder work: it logs the class name and resolves enabled false, so
    // these notification paths never reject their call.
    private void resolveNotificationsUnavailable(PluginCall call, RuntimeException exception) {
        Log.w("LandaVelAuth", "Optional reminder failed: " + exception.getClass().getSimpleName());
        JSObject result = new JSObject();
        result.put("enabled", false);
        call.resolve(result);
    }

    @PluginMethod
    public void clearExpiryNotifications(PluginCall call) {
        try {
            AppSessionHelper.cancelReminders(getContext());
            call.resolve();
        } catch (RuntimeException exception) {
            resolveNotificationsUnavailable(call, exception);
        }
    }

    @PermissionCallback
    public void finishExpiryPermission(PluginCall call) {
        // Guards against being invoked with no pending call.
        if (call == null) return;
        try {
            boolean granted = Build.VERSION.SDK_INT < 33 || getPermissionState("expiryNotifications") == PermissionState.GRANTED;
            // Reminders are scheduled only when posting is allowed, and the enabled value returned
            // comes from that same check.
            if (granted) AppSessionHelper.scheduleReminders(getContext(), AuthSession.getSessionInfo(false));
            JSObject result = new JSObject();
            result.put("enabled", granted);
            call.resolve(result);
        } catch (RuntimeException exception) {
            resolveNotificationsUnavailable(call, exception);
        }
    }
}
