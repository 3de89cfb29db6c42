/*
 * Robolectric tests for the NativeBiometricAuth plugin; every test starts signed in through
 * AuthTest's login. Prompting calls are posted, then the page is pumped until
 * BiometricFragment.showing() returns the prompt, and the test drives it with succeed() or
 * error(). The call's reply arrives only after that. The tests check that a stored session goes to
 * its own preference file, survives lockSession, restores and re-persists the login, and is
 * removed by clearSession.
 */
package com.landavel.app;

import static com.landavel.app.AuthTest.login;
import static com.landavel.app.AuthTest.prefs;
import static org.junit.Assert.*;

import android.hardware.biometrics.BiometricManager;

import androidx.biometric.BiometricFragment;

import app.bridge.AuthSession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class BiometricAuthTest {
    Page p;

    @Before
    public void signedIn() throws Exception {
        // The static session is cleared before the user is added and logged in, so each test
        // starts from a fresh login of its own.
        AuthSession.clearSession();
        AuthServer.addUser("amy", "secret-pw1", "amy@mail.example");
        p = Page.start();
        login(p);
    }

    /** Posts a biometric call and waits until its prompt shows. */
    String prompted(String method) throws Exception {
        // post returns at once; the loop pumps in 20-unit steps and fails with "no prompt" after
        // 200 tries.
        String id = p.post("NativeBiometricAuth", method, "{}");
        for (int i = 0; BiometricFragment.showing() == null; i++) {
            assertTrue("no prompt", i < 200);
            p.pump(20);
        }
        return id;
    }

    JSONObject status() throws Exception {
        return p.call("NativeBiometricAuth", "status", "{}").getJSONObject("data");
    }

    @Test
    public void statusFollowsTheSensor() throws Exception {
        // With the default shadow the sensor reports available, and no biometric session has been
        // stored yet.
        assertTrue(status().getBoolean("available"));
        assertFalse(status().getBoolean("hasSession"));
        // Switching the shadow BiometricManager off makes status unavailable, and storeSession is
        // rejected with an error instead of showing a prompt.
        ShadowBiometricManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(false);
        assertFalse(status().getBoolean("available"));
        assertEquals("此裝置未設定支援安全金鑰的指紋或臉部辨識", p.call("NativeBiometricAuth", "storeSession", "{}")
                .getJSONObject("error").getString("message"));
    }

    @Test
    public void storeThenQuickLoginRestoresAndVerifiesTheSession() throws Exception {
        String store = prompted("storeSession");
        // While a prompt is showing, a second storeSession is rejected at once.
        assertEquals("生物辨識正在進行中", p.call("NativeBiometricAuth", "storeSession", "{}")
                .getJSONObject("error").getString("message"));
        BiometricFragment.showing().succeed();
        assertTrue(p.reply(store).getBoolean("success"));
        assertTrue(prefs("landavel_biometric_v2").contains("ciphertext"));

        AuthSession.clearSession();
        // Both the memory session and the persisted copy are removed, so only the biometric vault
        // can bring the login back. The server must record the app_biometric login source, and the
        // session must be persisted again.
        prefs("landavel_persistent_session_v1").edit().clear().commit();
        String auth = prompted("authenticate");
        BiometricFragment.showing().succeed();
        JSONObject verified = p.reply(auth).getJSONObject("data");
        assertTrue(verified.getJSONObject("session").getBoolean("isLoggedIn"));
        assertTrue(AuthServer.lastSeen("amy").contains("\"loginSource\":\"app_biometric\""));
        assertTrue("re-persisted", prefs("landavel_persistent_session_v1").contains("ciphertext"));
    }

    @Test
    public void aPromptErrorRejectsAndFreesThePromptAndDestroyDismissesIt() throws Exception {
        String store = prompted("storeSession");
        // error() ends the prompt with code 10 and a message, which becomes the reject message; a
        // new prompt can then be shown.
        BiometricFragment.showing().error(10, "使用者已取消");
        assertEquals("使用者已取消", p.reply(store).getJSONObject("error").getString("message"));
        prompted("storeSession");
        // Destroying the activity while a prompt is open must dismiss the prompt.
        p.controller.pause().stop().destroy();
        assertNull("destroy dismisses the prompt", BiometricFragment.showing());
    }

    @Test
    public void lockKeepsTheVaultAndClearRemovesIt() throws Exception {
        String store = prompted("storeSession");
        BiometricFragment.showing().succeed();
        p.reply(store);

        // lockSession ends the memory session and empties the persisted copy but keeps the vault,
        // so status still reports hasSession; clearSession then removes the vault.
        assertTrue(p.call("NativeBiometricAuth", "lockSession", "{}").getBoolean("success"));
        assertNull(AuthSession.currentSession);
        assertTrue(prefs("landavel_persistent_session_v1").getAll().isEmpty());
        assertTrue(status().getBoolean("hasSession"));

        assertTrue(p.call("NativeBiometricAuth", "clearSession", "{}").getBoolean("success"));
        assertFalse(status().getBoolean("hasSession"));
    }
}
