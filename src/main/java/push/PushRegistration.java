/*
 * Keeps push state in private preferences and reports it to the auth server. A new token from
 * syncRegistration or registerToken is stored and, while a session exists, sent by updateRemote on
 * AuthApi.executor. Callers can also call updateRemote with an explicit enabled value. Two
 * volatile static flags publish the outcome of the latest attempt to other threads.
 */
package push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import app.bridge.AuthApi;
import app.bridge.AuthSession;
import app.bridge.ResultListener;

import com.google.firebase.messaging.FirebaseMessaging;

import config.ConfigProvider;

import permission.PermissionHelper;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Push state kept in the "landavel_push" preferences (enabled, token, category_mask, device_id)
 * and the device registration with the auth server's notification-device action.
 */
public final class PushRegistration {
    /**
     * Set when fetching the token throws, or when the server answers without success and with
     * transient true. Any later server reply that does neither clears it.
     */
    public static volatile boolean registrationFailed;
    public static volatile boolean synced;

    private PushRegistration() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("landavel_push", Context.MODE_PRIVATE);
    }

    // The in-app switch; push counts as on until the user turns it off.
    public static boolean isEnabledFlag(Context context) {
        return prefs(context).getBoolean("enabled", true);
    }

    public static void setEnabledFlag(Context context, boolean enabled) {
        // commit writes synchronously, so the new flag is saved before the method returns.
        prefs(context).edit().putBoolean("enabled", enabled).commit();
    }

    // Push works only with the messaging configuration present in the app's resources.
    public static boolean hasPushSupport(Context context) {
        try {
            // A runtime failure while reading resources counts as no push support.
            return ConfigProvider.load(context) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // Fetches the device's token; a failure is reported by status as a registration issue.
    public static void syncRegistration(Context context) {
        if (!hasPushSupport(context)) return;
        try {
            registerToken(context, FirebaseMessaging.getInstance().getToken());
        } catch (RuntimeException exception) {
            registrationFailed = true;
        }
    }

    // Stores a new token and, while signed in, sends it to the server.
    public static void registerToken(Context context, String token) {
        // An unchanged token returns early, so repeated calls with the same token send nothing.
        if (token == null || token.isEmpty() || token.equals(prefs(context).getString("token", ""))) return;
        prefs(context).edit().putString("token", token).commit();
        if (AuthSession.hasSession()) updateRemote(context, result -> { }, null);
    }

    /**
     * Sends the registration on AuthApi.executor and reports the server's success to the listener
     * there. A null enabled sends the in-app flag combined with the system grant.
     */
    public static void updateRemote(Context context, ResultListener listener, Boolean enabled) {
        Context app = context.getApplicationContext();
        AuthApi.executor.execute(() -> {
            boolean success = false;
            try {
                String token = prefs(app).getString("token", "");
                if (!token.isEmpty()) {
                    // Below API 33, posting notifications needs no runtime grant. Example: with
                    // the flag on but the grant refused on API 33, the request sends enabled
                    // false.
                    boolean granted = Build.VERSION.SDK_INT < 33
                            || PermissionHelper.checkSelf(app, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
                    JSONObject body = new JSONObject()
                            .put("deviceId", deviceId(app))
                            .put("platform", "android")
                            .put("environment", "production")
                            .put("token", token)
                            .put("enabled", enabled != null ? enabled : isEnabledFlag(app) && granted);
                    JSONObject result = AuthApi.request(app, "notification-device", body, null);
                    success = result.optBoolean("success");
                    registrationFailed = !success && result.optBoolean("transient");
                }
            } catch (Exception ignored) {
                success = false;
            }
            synced = success;
            // The listener runs on the executor thread in every case. It receives false when no
            // token is stored yet or when anything throws.
            listener.onResult(success);
        });
    }

    /**
     * Creates a random UUID on first use and stores it, so every later registration sends the same
     * id until the preferences are cleared.
     */
    private static String deviceId(Context context) {
        String id = prefs(context).getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(context).edit().putString("device_id", id).commit();
        }
        return id;
    }
}
