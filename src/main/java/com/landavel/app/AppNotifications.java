/*
 * Exposes push-notification state and controls to the web layer as the Capacitor plugin
 * "AppNotifications". It keeps local state in the landavel_push preferences (token, tap,
 * category_mask) and in static fields of PushRegistration. Changes that need the server go through
 * PushRegistration.updateRemote with a NotificationDispatcher carrying a numeric mode. Permission
 * checks and opening settings are moved to the main thread through NotificationTask. On API 33 and
 * up, enabling can pass through a system permission prompt, which returns through
 * finishPermission. The public run methods settle calls, most with a success flag.
 */
package com.landavel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.bridge.AuthApi;
import app.bridge.NotificationDispatcher;
import app.bridge.NotificationTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.PermissionState;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import config.ConfigProvider;

import push.PushRegistration;

@CapacitorPlugin(name = "AppNotifications", permissions = @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }))
public class AppNotifications extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        try {
            JSObject result = new JSObject();
            int sdkInt = Build.VERSION.SDK_INT;
            // Before API 33 there is no runtime prompt for notifications, so the state is taken as
            // GRANTED.
            PermissionState permission = sdkInt >= 33 ? getPermissionState("notifications") : PermissionState.GRANTED;
            boolean enabled = PushRegistration.isEnabledFlag(getContext());
            // systemGranted requires both the app's own enabled flag and the OS grant.
            boolean systemGranted = enabled && (sdkInt < 33 || permission == PermissionState.GRANTED);
        result.put("enabled", PushRegistration.hasPushSupport(getContext()) && systemGranted);
        // Worked case: API 34, flag on, state PROMPT gives systemGranted false and the string
        // "prompt". With the flag on and state DENIED the string is "denied".
        result.put("permission", systemGranted ? "granted" : sdkInt >= 33 && permission == PermissionState.PROMPT ? "prompt" : "denied");
        Context context = getContext();
        boolean configStatus;
        // A loader that throws is reported the same as one returning null, as not configured.
        try { configStatus = ConfigProvider.load(context) != null; } catch (RuntimeException ignored) { configStatus = false; }
        result.put("configured", configStatus);
        // The device counts as registered only when a non-empty token is stored in landavel_push.
        result.put("registered", !getContext().getSharedPreferences("landavel_push", Context.MODE_PRIVATE).getString("token", "").isEmpty());
        result.put("registrationFailed", PushRegistration.registrationFailed);
        // registrationIssue is "connection" whenever the last registration failed, and empty
        // otherwise.
        result.put("registrationIssue", PushRegistration.registrationFailed ? "connection" : "");
        result.put("synced", PushRegistration.synced);
            // The default 7 sets all three category bits (1, 2 and 4, as tested in
            // AppPushMessaging), so every category is on until a mask is saved.
            result.put("categoryMask", getContext().getSharedPreferences("landavel_push", Context.MODE_PRIVATE).getInt("category_mask", 7));
            call.resolve(result);
        } catch (RuntimeException exception) {
            call.reject("目前無法讀取推播設定");
        }
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing enabled value counts as false. Disabling clears the local flag before the
        // remote update starts.
        if (!call.getBoolean("enabled", false)) {
            PushRegistration.setEnabledFlag(getContext(), false);
            PushRegistration.updateRemote(getContext(), new NotificationDispatcher(this, call, 0), false);
            return;
        }
        // Enabling is moved to the main thread instead of acting inline like the disable branch.
        getBridge().executeOnMainThread(new NotificationTask(this, call, 1));
    }

    @PluginMethod
    public void sync(PluginCall call) {
        try {
            PushRegistration.syncRegistration(getContext());
            PushRegistration.updateRemote(getContext(), new NotificationDispatcher(this, call, 3), null);
        } catch (RuntimeException ignored) {
            // A failure here resolves with success false rather than rejecting.
            call.resolve(result(false));
        }
    }

    @PluginMethod
    public void detach(PluginCall call) {
        PushRegistration.setEnabledFlag(getContext(), false);
        PushRegistration.updateRemote(getContext(), new NotificationDispatcher(this, call, 4), false);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getBridge().executeOnMainThread(new NotificationTask(this, call, 0));
    }

    @PluginMethod
    public void consumeTap(PluginCall call) {
        JSObject result = new JSObject();
        Context context = getContext();
        // The tap id is read and then removed, so each tap is returned once; later calls get an
        // empty string until a new tap is stored.
        String tapId = context.getSharedPreferences("landavel_push", Context.MODE_PRIVATE).getString("tap", "");
        context.getSharedPreferences("landavel_push", Context.MODE_PRIVATE).edit().remove("tap").apply();
        result.put("id", tapId);
        call.resolve(result);
    }

    @PluginMethod
    public void setCategories(PluginCall call) {
        // getInt yields null when the key is missing or not an integer. Only masks 0 to 7 are
        // accepted, so the three category bits are the only bits that can be set.
        Integer category = call.getInt("categoryMask");
        if (category == null || category < 0 || category > 7) {
            call.reject("通知分類不正確");
            return;
        }
        // Validation happens on the calling thread; the write and remote update run on
        // AuthApi.executor.
        AuthApi.executor.execute(() -> runSetCategories(category, call));
    }

    private void runSetCategories(int category, PluginCall call) {
        try {
            // synced is cleared before the write, so status reports unsynced until the remote
            // update settles it again.
            PushRegistration.synced = false;
            // commit writes synchronously and reports success, which is why this runs on the
            // executor. A failed write resolves with saved false and never contacts the server.
            if (!getContext().getSharedPreferences("landavel_push", Context.MODE_PRIVATE).edit().putInt("category_mask", category).commit()) {
                JSObject result = result(false);
                result.put("saved", false);
                call.resolve(result);
                return;
            }
            PushRegistration.updateRemote(getContext(), new NotificationDispatcher(this, call, 1), null);
        } catch (RuntimeException ignored) {
            call.reject("通知分類無法儲存");
        }
    }

    public void runSetEnabledPermission(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
                // The callback is named by string, so it must match the @PermissionCallback method
                // finishPermission exactly.
                requestPermissionForAlias("notifications", call, "finishPermission");
                return;
            }
            finishPermission(call);
        } catch (RuntimeException ignored) {
            call.reject("目前無法開啟系統通知權限");
        }
    }

    @PermissionCallback
    public void finishPermission(PluginCall call) {
        // Guards against being invoked with no pending call.
        if (call == null) return;
        try {
            // The order matters: the flag is set first, then registration is synced, then the
            // remote update runs with mode 2.
            PushRegistration.setEnabledFlag(getContext(), true);
            PushRegistration.syncRegistration(getContext());
            PushRegistration.updateRemote(getContext(), new NotificationDispatcher(this, call, 2), null);
        } catch (RuntimeException ignored) {
            call.reject("推播註冊暫時失敗，請稍後重試");
        }
    }

    public void runSetEnabled(PluginCall call, boolean success) {
        call.resolve(result(success));
    }

    public void runFinishPermission(PluginCall call, boolean success) {
        call.resolve(result(success));
    }

    public void runSync(PluginCall call, boolean success) {
        call.resolve(result(success));
    }

    public void runDetach(PluginCall call, boolean success) {
        call.resolve(result(success));
    }

    public void runOpenSettings(PluginCall call) {
        // API 26 and up open the app's notification settings page, selected by package extra.
        // Older versions open the general app details page through a package: URI.
        Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()) : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(intent);
        call.resolve(result(true));
    }

    public void runSetCategoriesResult(PluginCall call, boolean success) {
        JSObject result = result(success);
        result.put("saved", true);
        call.resolve(result);
    }

    private JSObject result(boolean success) {
        JSObject result = new JSObject();
        result.put("success", success);
        return result;
    }
}
