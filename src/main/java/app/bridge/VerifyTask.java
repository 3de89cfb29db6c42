/*
 * Makes the verify API call off the WebView's thread and builds the page reply from its result
 * there. Both are then posted to the WebView's thread as a VerifyResultTask, with the message id,
 * origin and reply channel carried through unchanged.
 */
package app.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

import reply.ReplyChannel;

/** 在背景執行緒呼叫驗證 API，再把結果交回 WebView 所在執行緒處理。 */
public final class VerifyTask implements Runnable {
    public final NativeBridge state;
    public final WebView view;

    public VerifyTask(NativeBridge state, WebView view, String id, StateUpdater vl, String o, ReplyChannel rpl) {
        this.state = state;
        this.view = view;
        this.token = id;
        this.listener = vl;
        this.url = o;
        this.callback = rpl;
    }

    public final String token;
    public final StateUpdater listener;
    public final String url;
    public final ReplyChannel callback;

    @Override
    public void run() {
        NativeBridge app = state;
        WebView webView = view;
        String id = token;
        StateUpdater vl = listener;
        String o = url;
        ReplyChannel rpl = callback;
        JSONObject s = AuthApi.request(webView.getContext(), "verify", new JSONObject(), null);
        // The raw result is kept for VerifyResultTask's activation check, while the built reply is
        // what the page receives.
        JSONObject framework = NativeBridge.buildVerifyResult(id, s);
        webView.post(new VerifyResultTask(app, s, vl, o, webView, rpl, framework));
    }
}
