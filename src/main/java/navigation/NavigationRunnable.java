/*
 * Runs one of two jobs chosen by kind. owner and arg are cast to the types each job needs, so a
 * mismatched pair throws ClassCastException.
 */
package navigation;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.WebView;

import com.landavel.app.GameActivity;

/** 在主執行緒上執行：18 讓遊戲 WebView 載入彈出視窗要去的網址；19 為大獎震動。 */
public final class NavigationRunnable implements Runnable {
    public final Object owner;
    public final int kind;
    public final Object arg;

    public NavigationRunnable(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        if (kind == 18) {
            GameActivity activity = (GameActivity) owner;
            // The checks skip the load when the activity's WebView is gone or the activity is
            // closing.
            if (activity.webView != null && !activity.isFinishing()) activity.webView.loadUrl((String) arg);
            return;
        }
        // Every kind other than 18 vibrates, taking the context from the WebView passed as arg.
        Vibrator vibrator = (Vibrator) ((WebView) arg).getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        vibrator.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
