/*
 * Passes a JavaScript evaluation result to the activity's panel update under the callback id given
 * at construction.
 */
package app.bridge;

import com.landavel.app.GameActivity;

/**
 * 接收 WebView 執行 JS 的結果，去除引號後交給 Activity 更新狀態。
 */
public final class ScriptResultCallback implements android.webkit.ValueCallback {
    public final GameActivity activity;
    public final String callbackId;

    public ScriptResultCallback(GameActivity activity, String callbackId) {
        this.activity = activity;
        this.callbackId = callbackId;
    }

    @Override
    public void onReceiveValue(Object value) {
        String state = (String) value;
        // A null result becomes "blocked"; otherwise every double quote is removed, so a returned
        // "\"running\"" is passed on as running.
        String s = state == null ? "blocked" : state.replace("\"", "");
        activity.updatePanelState(callbackId, s);
    }
}
