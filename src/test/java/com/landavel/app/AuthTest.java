/*
 * Robolectric tests that drive the AppAuth and GameLauncher plugins through a started page, then
 * check the replies and what ends up in AuthSession and SharedPreferences. Each test starts signed
 * out with one AuthServer user, and most sign in through login. Because login goes through auth,
 * every reply must report bridge-level success even when the operation itself fails. AuthServer's
 * failNext, hold and clear shape the server side: failNext arms one failing reply, hold keeps a
 * request waiting so the token can change mid-flight, and clear makes the next check answer as
 * expired. BiometricAuthTest reuses login and prefs.
 */
package com.landavel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.AuthSession;
import app.bridge.LauncherTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    Page p;

    @Before
    public void signedOut() throws Exception {
        // currentSession is static, so it is cleared first; otherwise a session left by an earlier
        // test in the same JVM would carry into this one.
        AuthSession.clearSession();
        AuthServer.addUser("amy", "secret-pw1", "amy@mail.example");
        p = Page.start();
    }

    /** AppAuth.request through the page; returns the plugin's result (its reply's data). */
    static JSONObject auth(Page p, String operation, String data) throws Exception {
        // The request is built by string concatenation, so data must already be valid JSON text
        // such as "{}" and operation is inserted unescaped. The assertTrue below checks only the
        // bridge-level success flag, so an operation the server refuses still passes here; its
        // outcome is read from the returned data's success or error fields.
        JSONObject reply = p.call("AppAuth", "request", "{\"operation\":\"" + operation + "\",\"data\":" + data + "}");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    static JSONObject login(Page p) throws Exception {
        // Uses the credentials registered in the @Before method, so changing the password in
        // addUser means changing it here too.
        return auth(p, "login", "{\"username\":\"amy\",\"password\":\"secret-pw1\",\"deviceFingerprint\":\"fp\"}");
    }

    static SharedPreferences prefs(String name) {
        // Opens preferences on the Robolectric application context, so the test sees the same
        // files the plugins write.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void loginKeepsAndSavesTheSessionOrGivesTheServersError() throws Exception {
        // A wrong password comes back as the server's error text inside data and leaves no session
        // in memory.
        JSONObject bad = auth(p, "login", "{\"username\":\"amy\",\"password\":\"wrong\"}");
        assertEquals("帳號或密碼錯誤", bad.getString("error"));
        assertNull(AuthSession.currentSession);

        JSONObject r = login(p);
        assertTrue(r.getBoolean("sessionSaved"));
        assertEquals("amy", r.getJSONObject("session").getString("username"));
        assertFalse(r.getJSONObject("member").getBoolean("isActivated"));
        // The persisted session is checked only for a "ciphertext" key, not for what it holds.
        assertTrue(prefs("landavel_persistent_session_v1").contains("ciphertext"));

        // One failure (a 503, per the assertion message) is armed. The test expects delete-account
        // to be refused without any server request, so the failure is still pending and the
        // following profile request receives it, reporting transient.
        AuthServer.failNext(1);
        assertEquals("不支援此操作", auth(p, "delete-account", "{}").getString("error"));
        assertTrue("no request used up the 503", auth(p, "profile", "{}").getBoolean("transient"));
    }

    @Test
    public void actionsWithASession() throws Exception {
        login(p);
        AuthServer.failNext(1);
        // With one failure armed, verify still ends in success, which means the verify path
        // retries at least once.
        assertTrue("verify retried", auth(p, "verify", "{}").getBoolean("success"));
        assertEquals("amy@mail.example", auth(p, "profile", "{}").getJSONObject("member").getString("email"));

        // The wrong current password gives success false in data. The right one changes the
        // password to new-pw-123, which change-email below must then use as currentPassword.
        assertFalse(auth(p, "change-password", "{\"currentPassword\":\"nope\",\"newPassword\":\"new-pw-123\"}").getBoolean("success"));
        assertTrue(auth(p, "change-password", "{\"currentPassword\":\"secret-pw1\",\"newPassword\":\"new-pw-123\"}").getBoolean("success"));
        assertTrue(auth(p, "send-email-code", "{\"email\":\"amy@new.example\"}").getBoolean("success"));
        // The code comes from the first entry in AuthServer's outbox, so this relies on
        // send-email-code being the first mail sent in this test.
        String code = new JSONObject(AuthServer.outbox().get(0)).getString("code");
        JSONObject changed = auth(p, "change-email",
                "{\"currentPassword\":\"new-pw-123\",\"newEmail\":\"amy@new.example\",\"code\":\"" + code + "\"}");
        assertEquals("amy@new.example", changed.getJSONObject("member").getString("email"));

        JSONObject list = auth(p, "notification-list", "{\"category\":\"security\"}");
        // Exactly two security notifications are expected, both unread; notification-read with all
        // true then brings unread to 0.
        assertEquals(2, list.getJSONArray("notifications").length());
        assertEquals(2, list.getInt("unread"));
        assertEquals(0, auth(p, "notification-read", "{\"all\":true}").getInt("unread"));
        assertTrue(auth(p, "notification-device", "{\"deviceId\":\"d1\",\"platform\":\"android\","
                + "\"environment\":\"production\",\"token\":\"t1\",\"enabled\":true}").getBoolean("pushConfigured"));
        assertTrue(AuthServer.devices().get("d1").contains("\"token\":\"t1\""));
    }

    @Test
    public void a401WipesTheSessionAndAStaleReplyIsDropped() throws Exception {
        login(p);
        AuthServer.hold(true);
        // post returns the callback id without waiting. With hold(true) the server keeps the
        // request waiting, and the loop pumps the page in 20-unit steps until one request is
        // waiting, failing after 500 tries.
        String id = p.post("AppAuth", "request", "{\"operation\":\"verify\",\"data\":{}}");
        for (int i = 0; AuthServer.waiting() == 0; i++) {
            assertTrue(i < 500);
            p.pump(20);
        }
        // The token is swapped while the request is held. When hold(false) releases it, the reply
        // belongs to a session that no longer matches, so the plugin answers with its
        // session-changed error instead of the server's result.
        AuthSession.currentSession.put("token", "replaced");
        AuthServer.hold(false);
        JSONObject stale = p.reply(id).getJSONObject("data");
        assertEquals("登入狀態已變更，請重新登入", stale.getString("error"));

        login(p);
        // After clear() the server no longer knows the second login's token, so verify reports
        // authExpired. A 401 must then wipe the memory session, the persisted ciphertext and both
        // files written by otherLocalData.
        AuthServer.clear();
        otherLocalData();
        JSONObject expired = auth(p, "verify", "{}");
        assertTrue(expired.getBoolean("authExpired"));
        assertNull(AuthSession.currentSession);
        assertFalse(prefs("landavel_persistent_session_v1").contains("ciphertext"));
        assertOtherLocalDataCleared();
    }

    /** A quick-login vault and a stored reminder, which an ended session must take with it. */
    static void otherLocalData() {
        // commit() writes synchronously, so both values exist before the operation under test
        // runs.
        prefs("landavel_biometric_v2").edit().putString("ciphertext", "vault").commit();
        prefs("landavel_expiry_reminders").edit().putLong("gm", 1L).commit();
    }

    static void assertOtherLocalDataCleared() {
        // getAll().isEmpty() fails on any leftover entry, not just the keys written above.
        assertTrue(prefs("landavel_biometric_v2").getAll().isEmpty());
        assertTrue(prefs("landavel_expiry_reminders").getAll().isEmpty());
    }

    @Test
    public void logoutClearsLocalDataEvenWhenTheServerFails() throws Exception {
        login(p);
        otherLocalData();
        // With the server failing, logout reports success false but must still clear the memory
        // session, the persisted session file and the other local data.
        AuthServer.failNext(1);
        assertFalse(auth(p, "logout", "{}").getBoolean("success"));
        assertNull(AuthSession.currentSession);
        assertTrue(prefs("landavel_persistent_session_v1").getAll().isEmpty());
        assertOtherLocalDataCleared();

        login(p);
        JSONObject out = auth(p, "logout", "{}");
        assertTrue(out.getBoolean("success"));
        // Once signed out, the reply carries no session key at all.
        assertFalse("a signed-out reply names no session", out.has("session"));
    }

    @Test
    public void restoreSessionDecryptsAndVerifiesOrForgetsTamperedData() throws Exception {
        login(p);
        // Clearing only the memory session leaves the encrypted copy on disk, which restoreSession
        // decrypts and verifies against the server.
        AuthSession.clearSession();
        JSONObject restored = p.call("AppAuth", "restoreSession", "{}").getJSONObject("data");
        assertTrue(restored.getJSONObject("session").getBoolean("isLoggedIn"));

        AuthSession.clearSession();
        SharedPreferences stored = prefs("landavel_persistent_session_v1");
        String c = stored.getString("ciphertext", "");
        // The first character flips between A and B, so the stored ciphertext always changes.
        // restoreSession must then report success with no session, leave no session in memory and
        // empty the file.
        stored.edit().putString("ciphertext", (c.charAt(0) == 'A' ? "B" : "A") + c.substring(1)).commit();
        JSONObject tampered = p.call("AppAuth", "restoreSession", "{}").getJSONObject("data");
        assertTrue(tampered.getBoolean("success"));
        assertFalse(tampered.has("session"));
        assertNull(AuthSession.currentSession);
        assertTrue(stored.getAll().isEmpty());
        // A restore with nothing stored also succeeds with no session.
        JSONObject missing = p.call("AppAuth", "restoreSession", "{}").getJSONObject("data");
        assertTrue(missing.getBoolean("success"));
        assertFalse(missing.has("session"));
    }

    @Test
    public void licenceStepsAreRefusedAndTheLauncherStaysShut() throws Exception {
        login(p);
        for (String step : new String[] {"activate", "bj-activate", "redeem-points"}) {
            // The step name is the assertion message, so a failure shows which licence operation
            // was not refused.
            JSONObject r = auth(p, step, "{\"serialKey\":\"ANY-KEY\",\"gameType\":\"gm\",\"unit\":\"day\",\"quantity\":1}");
            assertEquals(step, "此服務不提供授權開通", r.getString("error"));
        }
        // The launcher refuses a non-HTTPS URL first, then a session that is not activated.
        assertEquals("請使用有效的 HTTPS 遊戲網址",
                p.call("GameLauncher", "launch", "{\"url\":\"http://game.example/\"}").getJSONObject("error").getString("message"));
        assertEquals("電子授權未開通或已到期",
                p.call("GameLauncher", "launch", "{\"url\":\"https://game.example/\"}").getJSONObject("error").getString("message"));
        // With an activated session built in memory, launch is still refused, now with the
        // expired-login message.
        AuthSession.currentSession = activated();
        assertEquals("登入已失效，請重新登入",
                p.call("GameLauncher", "launch", "{\"url\":\"https://game.example/\"}").getJSONObject("error").getString("message"));
        // None of the refused launches may start an activity.
        assertNull(shadowOf(p.activity).getNextStartedActivity());
    }

    static JSONObject activated() throws Exception {
        // An activated session built in memory, with a token of "local".
        return new JSONObject().put("token", "local").put("csrfToken", "c").put("username", "amy")
                .put("isActivated", true).put("expiryDate", "2999-01-01T00:00:00+08:00");
    }

    @Test
    public void behindTheGateTheLaunchStepStartsTheGame() throws Exception {
        // LauncherTask is run directly with a PluginCall whose callback id is "gate", instead of
        // going through launch. It must start GameActivity with the url extra and resolve that
        // call with success.
        AuthSession.currentSession = activated();
        GameLauncher launcher = (GameLauncher) p.activity.bridge.plugins.get("GameLauncher").getInstance();
        PluginCall call = new PluginCall(p.activity.bridge.msgHandler, "GameLauncher", "gate", "launch",
                new JSObject().put("url", "https://game.example/play"));
        new LauncherTask(launcher, "https://game.example/play", call).run();
        Intent started = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://game.example/play", started.getStringExtra("url"));
        assertTrue(p.reply("gate").getBoolean("success"));
    }
}
