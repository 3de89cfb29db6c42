/*
 * Lets the web layer launch a game: launch checks the URL is HTTPS and hands a LauncherTask to
 * AuthApi.executor. verifyAndLaunch asks AuthApi to verify, requires an activated session, then
 * posts a LauncherTask to the UI thread. startGameActivity opens GameActivity with the URL and
 * resolves the call. Every failure rejects the call with a user-facing message.
 */
package com.landavel.app;

import android.content.Intent;

import app.bridge.AuthSession;
import app.bridge.AuthApi;
import app.bridge.LauncherTask;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import urlcheck.UrlChecker;

/** 原生驗證入口，確認授權後才切換到獨立遊戲畫面。 */
@CapacitorPlugin(name = "GameLauncher")
public class GameLauncher extends Plugin {

    public void verifyAndLaunch(
            PluginCall call,
            String targetUrl) {
        JSONObject session = AuthApi.request(
                getContext(),
                "verify",
                new JSONObject(),
                null
        );
        // A failed verify rejects with the returned error text, or a default re-login message when
        // none is given.
        if (!session.optBoolean("success")) {
            call.reject(
                    session.optString(
                            "error",
                            "請重新驗證登入"
                    ),
                    null,
                    null
            );
            return;
        }
        JSONObject status = AuthSession.getSessionInfo(true);
        // A verified session is still refused unless its info reports isActivated.
        if (!status.optBoolean("isActivated")) {
            call.reject("電子授權未開通或已到期", null, null);
            return;
        }
        getActivity().runOnUiThread(new LauncherTask(this, targetUrl, call));
    }

    @PluginMethod
    public void launch(PluginCall call) {
        String targetUrl = call.getString("url", null);
        // A null or non-HTTPS URL is rejected at once, before any background work is queued.
        if (UrlChecker.validateHttps(targetUrl) == null) {
            call.reject("請使用有效的 HTTPS 遊戲網址", null, null);
            return;
        }
        AuthApi.executor.execute(new LauncherTask(this, call, targetUrl));
    }

    public void startGameActivity(String targetUrl, PluginCall call) {
        Intent gameIntent = new Intent(getContext(), GameActivity.class);
        gameIntent.putExtra("url", targetUrl);
        getActivity().startActivity(gameIntent);
        call.resolve();
    }

}
