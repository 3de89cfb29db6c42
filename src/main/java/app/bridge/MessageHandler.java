/*
 * Validates and routes messages posted by the game page. Each message must pass an origin check,
 * carry a short id and fit a size limit. Its action then either updates the shared NativeBridge
 * state directly or posts a task to the WebView's thread. Reply channels become the panel or
 * command sink when they open or activate, and only the owning channel may release them.
 * Verification runs as a background VerifyTask that reports back through VerifyResultTask.
 */
package app.bridge;

import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebView;

import org.json.JSONObject;

import navigation.NavigationRunnable;
import message.PostedMessage;
import webmessage.MessageListener;
import reply.ReplyChannel;
import urlcheck.UrlChecker;

/**
 * 接收遊戲頁送來的訊息：檢查來源與訊息 id，再依 action 分派給面板、導覽結果、震動、
 * 設定、統計與驗證處理。
 */
public final class MessageHandler implements MessageListener {
    public final NativeBridge state;
    public final WebView view;
    public final StateUpdater panelListener;
    public final StateUpdater navListener;
    public final StateUpdater statsListener;
    public final StateUpdater verifyListener;

    public MessageHandler(NativeBridge state, WebView view, StateUpdater panelListener, StateUpdater navListener, StateUpdater statsListener, StateUpdater verifyListener) {
        this.state = state;
        this.view = view;
        this.panelListener = panelListener;
        this.navListener = navListener;
        this.statsListener = statsListener;
        this.verifyListener = verifyListener;
    }

    @Override
    public void onMessage(WebView wv, PostedMessage req, Uri raw, boolean isMainFrame, ReplyChannel rpl) {
        WebView webView = view;
        StateUpdater pl = panelListener;
        StateUpdater nl = navListener;
        StateUpdater sl = statsListener;
        StateUpdater vl = verifyListener;
        NativeBridge app = state;
        String o = UrlChecker.normalize(raw.toString()), origin = UrlChecker.normalize(wv.getUrl());
        // The message is dropped if either URL cannot be normalized. Main-frame messages must also
        // match the current page's normalized origin, while sub-frame messages skip that
        // comparison.
        if (o == null || origin == null || (isMainFrame && !o.equals(origin))) return;
        String msg = req.getPayload();
        // This 2,000,000-character cap applies to every action. Only panelView can actually reach
        // it, because the 65,536 cap below stops every other action first.
        if (msg == null || msg.length() > 2_000_000) return;
        try {
            JSONObject data = new JSONObject(msg);
            String id = data.optString("id");
            // optString gives an empty string for a missing id, which fails the 1-to-64-character
            // pattern, so messages without a usable id are dropped.
            if (!id.matches("[a-zA-Z0-9_-]{1,64}")) return;
            String action = data.optString("action");
            // panelView 不受 64KB 上限限制；開啟時登記回覆對象，關閉只接受目前的對象。
            if (action.equals("panelView")) {
                JSONObject panel = data.optJSONObject("panel");
                if (panel == null) return;
                boolean open = panel.optBoolean("open");
                if (open) {
                    app.navSink = rpl;
                } else {
                    ReplyChannel owner = app.navSink;
                    // A close with no registered owner is still posted.
                    if (owner != null && owner != rpl) return;
                }
                webView.post(new com.getcapacitor.DeferredTask(origin, webView, pl, panel, 3));
                return;
            }
            if (msg.length() > 65_536) return;
            if (action.equals("navResult")) {
                String t = data.optString("target");
                String r = data.optString("result");
                // 只接受對應到目前待回覆導覽指令的結果。
                if (!isMainFrame && app.commandSink != null && data.optString("commandId").equals(app.pendingCommandId) && t.equals(app.pendingTarget) && r.matches("open|closed|blocked")) {
                    app.pendingCommandId = null;
                    app.pendingTarget = null;
                    nl.activity.updatePanelState(t, r);
                }
                return;
            }
            // 震動至少間隔 1.2 秒。
            if (action.equals("megaWinHaptic")) {
                long vibrateTime = SystemClock.elapsedRealtime();
                // Example: a message at 10,000 ms after one at 9,000 ms is dropped, since 1,000 <
                // 1,200. A message at 10,200 ms passes and becomes the new reference time.
                if (vibrateTime - app.lastHapticTime >= 1200) {
                    app.lastHapticTime = vibrateTime;
                    webView.post(new NavigationRunnable(app, 19, webView));
                }
                return;
            }
            if (action.equals("saveSettings")) {
                // A missing settings field is saved as an empty string.
                new SettingsBridge(webView.getContext()).saveMobileSettings(data.optString("settings"));
                return;
            }
            if (action.equals("onboardingSeen")) {
                new SettingsBridge(webView.getContext()).markOnboardingSeen();
                return;
            }
            if (action.equals("uiStats")) {
                JSONObject stats = data.optJSONObject("stats");
                if (stats == null || stats.toString().length() > 2048) return;
                // 啟用時由非主框架登記指令接收端；停用只接受目前的接收端。
                if (stats.optBoolean("active", true)) {
                    if (isMainFrame) {
                        // A main-frame page never becomes the command sink. It is refused while a
                        // sink exists; otherwise its stats are forwarded without registering it.
                        if (app.commandSink != null) return;
                    } else app.commandSink = rpl;
                } else {
                    ReplyChannel owner = app.commandSink;
                    // Deactivation with no sink registered is forwarded without any check.
                    if (owner != null) {
                        if (!isMainFrame && owner == rpl) {
                            app.commandSink = null;
                        } else return;
                    }
                }
                webView.post(new com.getcapacitor.DeferredTask(origin, webView, sl, stats, 4));
                return;
            }
            if (action.equals("verify")) {
                long verifyTime = SystemClock.elapsedRealtime();
                // 同一時間只允許一次驗證，且兩次之間至少間隔 5 秒。
                if (app.verifying || verifyTime - app.lastVerifyTime < 5_000) {
                    rpl.send(NativeBridge.buildVerifyResult(id, AuthApi.errorResult("請稍後再驗證", true, false)).toString());
                    return;
                }
                // Both fields are set before the task is queued, so a request arriving in the
                // meantime is refused. VerifyResultTask clears verifying when the result comes
                // back.
                app.lastVerifyTime = verifyTime;
                app.verifying = true;
                AuthApi.executor.execute(new VerifyTask(app, webView, id, vl, origin, rpl));
            }
        } catch (Exception ignored) {
        }
    }
}
