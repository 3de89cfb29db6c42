/*
 * Loads the monitor script once at construction. inject prepends a snapshot of native state to it,
 * wraps both in an https check and registers the result as a document-start script on the WebView.
 */
package app.bridge;

import android.content.Context;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.json.JSONObject;

import urlcheck.UrlChecker;
import util.AppHelpers;
import webmessage.WebMessageSupport;

/**
 * 從 assets 讀入監控腳本，並在支援時把它連同原生狀態註冊為 HTTPS 頁面的文件開始腳本。
 * 讀取失敗時建構子拋出 {@link IOException}。
 */
public final class ScriptInjector {
    private static final String SCRIPT_ASSET = "public/game-monitor-mobile.user.js";

    /** 在監控腳本前宣告的原生旗標、應用狀態、行動版設定與是否看過導覽。 */
    public static String buildInitScript(Context context) {
        // Session info goes in as a JSON object literal. Mobile settings are quoted as a
        // JavaScript string, so the page must parse them itself.
        return "window.__LANDAVEL_IS_NATIVE_APP__=true;"
                + "window.__LANDAVEL_NATIVE_PANEL_OVERLAY__=true;"
                + "window.__LANDAVEL_APP_STATE__="
                + AuthSession.getSessionInfo(true).toString() + ";"
                + "window.__LANDAVEL_APP_PREFS__="
                + JSONObject.quote(new SettingsBridge(context).getMobileSettings()) + ";"
                + "window.__LANDAVEL_ONBOARDING_SEEN__="
                + new SettingsBridge(context).hasSeenOnboarding() + ";";
    }

    /** 內附監控腳本的原始碼。 */
    public final String script;

    /** 是否已成功註冊腳本。 */
    public boolean injected;

    public ScriptInjector(Context context) throws IOException {
        try (InputStream in = context.getAssets().open(SCRIPT_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            script = out.toString("UTF-8");
        }
    }

    /** WebView 支援文件開始腳本時，為所有來源的 HTTPS 頁面註冊腳本；失敗時略過。 */
    public final void inject(WebView view, UrlChecker originUtil) {
        // Without document-start support nothing is registered, and injected stays false.
        if (!AppHelpers.isFeatureSupported("DOCUMENT_START_SCRIPT")) return;
        try {
            String source = "if (location.protocol === 'https:') {\n"
                    + buildInitScript(view.getContext()) + "\n" + script + "\n}";
            WebMessageSupport.addDocumentStartScript(view, source, Collections.singleton("*"));
            injected = true;
        } catch (Exception e) {
        }
    }
}
