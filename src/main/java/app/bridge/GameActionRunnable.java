package app.bridge;

import com.landavel.app.GameActivity;

public final class GameActionRunnable implements Runnable {
    public final int action;
    public final GameActivity activity;

    public GameActionRunnable(GameActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Actions 0 and 1 send stats, 2 opens strategy navigation, and any other value stops the
        // strategy.
        switch (this.action) {
            case 0:
                this.activity.sendStat("toggleWin");
                break;
            case 1:
                this.activity.sendStat("resetProfit");
                break;
            case 2:
                this.activity.handleNavigation("strategy");
                break;
            default:
                // The message router gets the first chance to stop the strategy. The JS fallback
                // runs only when sendCommand returns false and the WebView exists.
                if (this.activity.webView != null && !this.activity.messageRouter.sendCommand("strategyStop", "")) {
                    this.activity.webView.evaluateJavascript(
                        "window.LandaVelNativeStrategy&&window.LandaVelNativeStrategy.stop()",
                        null
                    );
                }
                break;
        }
    }
}
