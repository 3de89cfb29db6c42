/*
 * Runs on the WebView's thread after a verify request completes. It clears the in-progress flag,
 * then either ends the activity or replies to the page.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

import reply.ReplyChannel;

/**
 * 處理驗證結果：驗證成功但應用尚未啟用時結束 Activity；否則在頁面來源未變時回覆給頁面。
 */
public final class VerifyResultTask implements Runnable {
    public final NativeBridge state;
    public final JSONObject result;
    public final StateUpdater activityListener;
    public final String url;
    public final WebView view;
    public final ReplyChannel callback;
    public final JSONObject response;

    public VerifyResultTask(NativeBridge state, JSONObject s, StateUpdater activityListener, String o, WebView wv, ReplyChannel rpl, JSONObject verify) {
        this.state = state;
        result = s;
        this.activityListener = activityListener;
        url = o;
        view = wv;
        callback = rpl;
        response = verify;
    }

    @Override
    public void run() {
        NativeBridge app = state;
        JSONObject s = result;
        StateUpdater vl = activityListener;
        String o = url;
        WebView v = view;
        ReplyChannel rpl = callback;
        JSONObject verifyResult = response;
        // Cleared first so MessageHandler's throttle reopens on every outcome, including the
        // finish path.
        app.verifying = false;
        if (s.optBoolean("success") && !AuthSession.getSessionInfo(true).optBoolean("isActivated")) {
            Activity activity = vl.activity;
            // The expired flag is set under the LicenseState class lock. An activity already
            // finishing is left alone, and no reply is sent in either case.
            if (!activity.isFinishing()) { synchronized (LicenseState.class) { LicenseState.expired = true; } activity.finish(); }
            return;
        }
        // 驗證期間頁面已換到別的來源時，不把結果回覆給新頁面。
        if (!o.equals(urlcheck.UrlChecker.normalize(v.getUrl()))) return;
        // Failures are delivered here as well as successes, using the reply prebuilt by
        // VerifyTask.
        rpl.send(verifyResult.toString());
    }
}
