/*
 * Sends authentication actions as JSON POST requests to a fixed auth endpoint and turns every
 * reply into one result shape with success, error, transient and authExpired fields. request
 * checks the action against a whitelist and builds the body with buildRequestBody. Except for
 * login, it adds bearer and CSRF headers from AuthSession, then reads the response within a size
 * and time limit. Successful replies update AuthSession and are persisted through
 * SupportUtils.saveEncryptedSession. Expired sessions wipe the stored session, biometric store and
 * reminders. restoreSession decrypts a stored session into AuthSession when memory holds none,
 * then confirms it with a verify request.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import app.session.AppSessionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthApi {
  /**
   * A single worker thread, so tasks submitted to it run one at a time in submission order.
   */
  public static final ExecutorService executor;
  /**
   * Checked first in request; the action name is appended to the endpoint path, so only these
   * names ever reach the URL.
   */
  public static final HashSet allowedActions;
  static {
    executor = Executors.newSingleThreadExecutor();
    allowedActions = new HashSet(Arrays.asList(
        "login", "verify", "logout", "activate", "bj-activate", "profile", "redeem-points",
        "change-password", "send-email-code", "change-email", "notification-list",
        "notification-read", "notification-device"));
  }

  /**
   * Blocks on network I/O and may sleep 500 ms between attempts, so it belongs off the main
   * thread. Failures inside the attempt loop come back as errorResult objects rather than
   * exceptions.
   */
  public static JSONObject request(Context ctx, String action, JSONObject body,
                                               String loginSource) {
    if (!allowedActions.contains(action)) {
      return errorResult("不支援此操作", false, false);
    }

    boolean isLogin = action.equals("login");
    // Logout first tries to wipe the persisted session; if that fails nothing is sent and
    // logoutBlocked lets the caller tell this apart from a server error.
    if (action.equals("logout")
        && !SupportUtils.clearPersistentSession(ctx)) {
      JSONObject result = errorResult("無法清除登入資料，請稍後再試", false, false);
      try { result.put("logoutBlocked", true); } catch (Exception ignored) {}
      return result;
    }
    // With no in-memory session, logout only clears local state and reports success, while any
    // other non-login action returns authExpired true.
    if (!isLogin && !AuthSession.hasSession()) {
      if (action.equals("logout")) {
        AppSessionHelper.clearBiometricStore(ctx);
        AppSessionHelper.cancelReminders(ctx);
        JSONObject result = new JSONObject();
        try {
          result.put("success", true);
        } catch (Exception ignored) {}
        return result;
      }
      return errorResult("請重新登入", false, true);
    }

    // "verify" gets one retry on transient failures
    int maxAttempts = action.equals("verify") ? 2 : 1;
    JSONObject result = null;
    // For example, verify getting a 503 yields a transient result, waits 500 ms and tries once
    // more; any non-transient result ends the loop at once.
    for (int attempt = 0; attempt < maxAttempts; attempt++) {
      boolean currentIsLogin = action.equals("login");
      // Captured before sending so the check after the reply can tell whether a login or logout
      // replaced the session while this request was in flight.
      String sessionToken = AuthSession.getSessionToken();
      HttpURLConnection conn = null;
      try {
        JSONObject requestBody = buildRequestBody(action, loginSource, body);
        conn = (HttpURLConnection) new URL("https://auth-server.example/api/auth/" + action).openConnection();
        // Redirects are not followed; any 3xx reply becomes a transient error in the status checks
        // below.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", userAgent());
        // Login sends no credentials in headers; other actions send the bearer token and the CSRF
        // token, read under the AuthSession lock because currentSession is shared.
        if (!currentIsLogin) {
          conn.setRequestProperty("Authorization", "Bearer " + sessionToken);
          String csrfToken;
          synchronized (AuthSession.class) {
            csrfToken = AuthSession.currentSession == null
                ? "" : AuthSession.currentSession.optString("csrfToken");
          }
          conn.setRequestProperty("X-CSRF-Token", csrfToken);
        }

        byte[] payload = requestBody.toString().getBytes(StandardCharsets.UTF_8);
        // Declares the exact body length up front, so the connection streams the payload with a
        // fixed Content-Length header.
        conn.setFixedLengthStreamingMode(payload.length);
        try (OutputStream os = conn.getOutputStream()) {
          os.write(payload);
        }
        int code = conn.getResponseCode();
        // 5xx and 408 count as transient and can be retried for verify; 429 is reported but never
        // retried.
        if (code >= 500 || code == 408) {
          result = errorResult("連線暫時不穩，請稍後重試", true, false);
        } else if (code == 429) {
          result = errorResult("操作過於頻繁，請稍後再試", false, false);
        } else if (code >= 300 && code < 400) {
          result =
              errorResult("認證連線被重新導向，請稍後再試", true, false);
        } else {
          // 4xx bodies come from the error stream so the server's error text can reach the caller;
          // that stream can be null, which is handled next.
          InputStream stream =
              code >= 400 ? conn.getErrorStream() : conn.getInputStream();
          if (stream == null) {
            result = errorResult("認證服務暫時無法回應", true, false);
          } else {
            JSONObject parsed;
            try {
              ByteArrayOutputStream buffer =
                  new ByteArrayOutputStream();
              byte[] raw = new byte[4096];
              long rawStartedAt = SystemClock.elapsedRealtime();
              int read;
              // Response body is capped at 128 KiB and 10 seconds
              while ((read = stream.read(raw)) != -1) {
                // Checked before each write: with 130000 bytes buffered, a further 4096-byte read
                // gives 134096 > 131072 and throws, which the outer catch turns into a transient
                // error. Elapsed time is only checked when a read returns; a single stalled read
                // is bounded by the 8-second read timeout.
                if (buffer.size() + read > 131072 || SystemClock.elapsedRealtime() - rawStartedAt > 10000) {
                  throw new IOException("Response limit");
                }
                buffer.write(raw, 0, read);
              }
              // Malformed JSON throws here and ends as the generic transient error from the outer
              // catch.
              parsed = new JSONObject(buffer.toString("UTF-8"));
            } finally {
              stream.close();
            }
            // A reply to a token that is no longer current is discarded, so it cannot overwrite
            // the newer session.
            if (!currentIsLogin && !AuthSession.isCurrentToken(sessionToken)) {
              result = errorResult("登入狀態已變更，請重新登入", false, true);
            } else {
              String errorMessage =
                  parsed.optString("error", "操作未完成");
              boolean expiredSession = AuthSession.isSessionExpired(code, action, errorMessage);
              // Takes the CSRF token from the response header even when the action failed, passing
              // an empty object instead of the parsed body.
              if (!currentIsLogin) {
                AuthSession.updateSession(conn.getHeaderField("X-CSRF-Token"),
                    new JSONObject());
              }
              // An expired session is wiped everywhere, in storage, in memory, in the biometric
              // store and in reminders, and authExpired tells the caller to sign in again.
              if (expiredSession) {
                SupportUtils.clearPersistentSession(ctx);
                AuthSession.clearSession();
                AppSessionHelper.clearBiometricStore(ctx);
                AppSessionHelper.cancelReminders(ctx);
                result =
                    errorResult("登入已失效，請重新登入", false, true);
              } else if (parsed.optBoolean("success") && code < 400) {
                // Login replaces the session from the reply body; other actions merge the reply
                // together with the new CSRF header.
                if (currentIsLogin) {
                  AuthSession.applyLoginResponse(parsed);
                } else {
                  AuthSession.updateSession(conn.getHeaderField("X-CSRF-Token"), parsed);
                }
                result = new JSONObject();
                result.put("success", true);
                // Logout neither persists nor reports the session. For other actions, sessionSaved
                // tells the caller whether saving worked.
                if (!action.equals("logout")) {
                  result.put("sessionSaved",
                      SupportUtils.saveEncryptedSession(ctx, AuthSession.exportSession()));
                  result.put("session", AuthSession.getSessionInfo(false));
                }
                if (parsed.has("message")) result.put("message", parsed.optString("message"));
                if (parsed.has("member")) result.put("member", parsed.optJSONObject("member"));
                // Notification fields are copied through only when the reply contains them.
                String[] notificationKeys = { "notifications", "hasMore", "unread", "latestId", "pushConfigured" };
                for (String key : notificationKeys) if (parsed.has(key)) result.put(key, parsed.get(key));
              } else {
                // Verify failures are marked transient, so they also get the single retry; other
                // actions' failures are final.
                result = errorResult(errorMessage,
                    action.equals("verify"), false);
              }
            }
          }
        }
      } catch (Exception ignored) {
        result = errorResult("連線逾時或暫時無法連線，請重試", true, false);
      } finally {
        if (conn != null) conn.disconnect();
      }
      // result is never null here, because every path through the try or the catch assigns it.
      if (!result.optBoolean("transient")) break;
      if (attempt + 1 < maxAttempts) {
        try {
          Thread.sleep(500L);
        } catch (InterruptedException error) {
          // Restores the interrupt flag and stops retrying; the last error result is returned.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    // Logout clears local session state after the loop whatever the server answered.
    if (action.equals("logout")) {
      AuthSession.clearSession();
      AppSessionHelper.clearBiometricStore(ctx);
      AppSessionHelper.cancelReminders(ctx);
    }
    return result;
  }

  /**
   * For login, copies credentials from sourceBody; for every other action, sends the session
   * username and CSRF token plus that action's fields. Missing optX values default to "", 0 or
   * false.
   */
  public static JSONObject buildRequestBody(
      String action, String loginSource, JSONObject sourceBody)
      throws JSONException {
    JSONObject body = new JSONObject();
    if (action.equals("login")) {
      body.put("username", sourceBody.optString("username"));
      body.put("password", sourceBody.optString("password"));
      body.put("deviceFingerprint", sourceBody.optString("deviceFingerprint"));
      // The loginSource parameter is ignored here; only verify forwards it, and only when it is
      // non-null.
      body.put("loginSource", "app");
    } else {
      body.put("username", AuthSession.getSessionInfo(false).optString("username"));
      String csrfToken;
      synchronized (AuthSession.class) {
        csrfToken = AuthSession.currentSession
            == null ? "" : AuthSession.currentSession.optString("csrfToken");
      }
      body.put("csrfToken", csrfToken);
      if (action.equals("verify") && loginSource != null) {
        body.put("loginSource", loginSource);
      }
      if (action.equals("activate") || action.equals("bj-activate")) {
        body.put("serialKey", sourceBody.optString("serialKey"));
      }
      if (action.equals("redeem-points")) {
        body.put("gameType", sourceBody.optString("gameType"));
        body.put("unit", sourceBody.optString("unit"));
        body.put("quantity", sourceBody.optInt("quantity"));
      }
      if (action.equals("change-password")) {
        body.put("currentPassword", sourceBody.optString("currentPassword"));
        body.put("newPassword", sourceBody.optString("newPassword"));
      }
      if (action.equals("send-email-code")) {
        body.put("email", sourceBody.optString("email"));
      }
      if (action.equals("change-email")) {
        body.put("currentPassword", sourceBody.optString("currentPassword"));
        body.put("newEmail", sourceBody.optString("newEmail"));
        body.put("code", sourceBody.optString("code"));
      }
      if (action.equals("notification-list")) {
        // before is sent only when present, and category defaults to "all".
        if (sourceBody.has("before")) body.put("before", sourceBody.optLong("before"));
        body.put("category", sourceBody.optString("category", "all"));
      }
      if (action.equals("notification-read")) {
        body.put("id", sourceBody.optLong("id"));
        body.put("through", sourceBody.optLong("through"));
        body.put("all", sourceBody.optBoolean("all"));
      }
      if (action.equals("notification-device")) {
        String[] keys = { "deviceId", "platform", "environment", "token", "enabled" };
        // get throws JSONException when any of the five keys is missing; request turns that into a
        // transient error.
        for (String key : keys) body.put(key, sourceBody.get(key));
      }
    }
    return body;
  }

  /**
   * When memory holds no session, decrypts and imports the stored one. Any decryption or import
   * failure deletes the stored copy and reports success with no session. It then always runs
   * verify, and on failure clears the session only if its token is unchanged.
   */
  public static JSONObject restoreSession(Context ctx) {
    if (!AuthSession.hasSession()) {
      // Decrypt the persisted session with the AndroidKeyStore key
      String encodedEncryptedSession;
      // Holds the SupportUtils class lock for the whole read and decrypt.
      synchronized (SupportUtils.class) {
        try {
          SharedPreferences preferences =
              ctx.getSharedPreferences(
                  "landavel_persistent_session_v1", Context.MODE_PRIVATE);
          encodedEncryptedSession = preferences.getString("ciphertext", null);
          if (encodedEncryptedSession != null) {
            // Rejects oversized stored text before any Base64 decoding or decryption.
            if (encodedEncryptedSession.length() > 180000) {
              throw new IllegalStateException("Invalid size");
            }
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("landavel_persistent_session_v1")) {
              throw new IllegalStateException("Missing key");
            }
            byte[] iv =
                Base64.decode(
                    preferences.getString("iv", ""), Base64.NO_WRAP);
            // AES-GCM here uses a 12-byte IV; any other length is rejected as corrupt.
            if (iv.length != 12) {
              throw new IllegalStateException("Invalid IV");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                (SecretKey)
                    keyStore.getKey(
                        "landavel_persistent_session_v1", null),
                new GCMParameterSpec(128, iv));
            // The key alias is bound as additional authenticated data, so doFinal fails its tag
            // check unless encryption used the same AAD.
            cipher.updateAAD(
                "landavel_persistent_session_v1".getBytes(
                    StandardCharsets.UTF_8));
            encodedEncryptedSession =
                new String(
                    cipher.doFinal(
                        Base64.decode(
                            encodedEncryptedSession, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
          }
        } catch (Exception ignored) {
          SupportUtils.clearPersistentSession(ctx);
          encodedEncryptedSession = null;
        }
      }
      // Reached both when nothing is stored and after a failed decryption; both count as success
      // with no session restored.
      if (encodedEncryptedSession == null) {
        JSONObject result = new JSONObject();
        try {
          result.put("success", true);
        } catch (Exception ignored) {}
        return result;
      }
      try {
        AuthSession.importSession(encodedEncryptedSession);
      } catch (Exception ignored) {
        SupportUtils.clearPersistentSession(ctx);
        JSONObject result = new JSONObject();
        try {
          result.put("success", true);
        } catch (Exception ignored2) {}
        return result;
      }
    }
    String sessionToken = AuthSession.getSessionToken();
    JSONObject result = request(ctx, "verify", new JSONObject(), null);
    // Comparing tokens keeps a failed verify from wiping a session that a concurrent login
    // installed meanwhile.
    if (!result.optBoolean("success") && AuthSession.isCurrentToken(sessionToken)) {
      AuthSession.clearSession();
    }
    return result;
  }

  /**
   * Keeps only digits and dots from the release and safe characters from the model, capped at 64
   * characters. With release "14" and no model, the result is "LandaVel-Android-App/3.2.7 (Linux;
   * Android 14)".
   */
  public static String userAgent() {
    String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    release = release.replaceAll("[^0-9.]", "");
    // Disallowed characters become spaces before trimming, so a model of "Pixel/8" becomes "Pixel
    // 8".
    String model =
        Build.MODEL == null ? "" : Build.MODEL.replaceAll("[^A-Za-z0-9._ -]", " ").trim();
    if (model.length() > 64) model = model.substring(0, 64);
    return "LandaVel-Android-App/3.2.7 (Linux; Android "
        + (release.isEmpty() ? "" : release)
        + (model.isEmpty() ? "" : "; " + model)
        + ")";
  }

  /**
   * Common failure shape: transient drives the retry loop in request, and authExpired signals that
   * the user must sign in again.
   */
  public static JSONObject errorResult(
      String message, boolean isTransient, boolean isAuthExpired) {
    JSONObject result = new JSONObject();
    try {
      result.put("success", false);
      result.put("error", message);
      result.put("transient", isTransient);
      result.put("authExpired", isAuthExpired);
    } catch (Exception ignored) {}
    return result;
  }

}
