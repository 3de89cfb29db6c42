/*
 * Handles a click for the game activity, picking its behavior from an action code fixed at
 * construction, so one class can serve several buttons without further state.
 */
package app.bridge;

import com.landavel.app.GameActivity;

// 0：返回上一頁；其他：重新載入 WebView。
public final class ActivityClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final GameActivity activity;

    public ActivityClickListener(GameActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (this.action) {
            case 0:
                this.activity.onBackPressed();
                break;
            default:
                // Every nonzero code, negative ones included, lands on this reload branch.
                this.activity.webView.reload();
                break;
        }
    }
}
