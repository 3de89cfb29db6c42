package com.landavel.app;

import static org.junit.Assert.*;

import app.bridge.AuthSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class GameLauncherTest {
    static String launch(Page p, String url) throws Exception {
        JSONObject reply = p.call("GameLauncher", "launch", "{\"url\":\"" + url + "\"}");
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    @Test
    public void launchNeedsHttpsAVerifiedSessionAndALicence() throws Exception {
        AuthSession.clearSession();
        Page p = Page.start();
        assertEquals("請使用有效的 HTTPS 遊戲網址", launch(p, "http://game.example/play"));
        assertEquals("請重新登入", launch(p, "https://game.example/play"));
        AuthServer.addUser("amy", "secret-pw1", "amy@mail.example");
        JSONObject login = p.call("AppAuth", "request", "{\"operation\":\"login\",\"data\":"
                + "{\"username\":\"amy\",\"password\":\"secret-pw1\",\"deviceFingerprint\":\"fp\"}}");
        assertTrue(login.getJSONObject("data").getBoolean("success"));
        // The auth stand-in grants no licence, so the screen never opens.
        assertEquals("電子授權未開通或已到期", launch(p, "https://game.example/play"));
        assertNull(org.robolectric.Shadows.shadowOf(p.activity).getNextStartedActivity());
    }
}
