/*
 * Marks every console message as handled, so none is passed on. When page script opens a window,
 * it answers with a new WebView that GameActivity configures, and a popup-mode GameWebViewClient
 * handles that view's navigation.
 */
package app.bridge;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.landavel.app.GameActivity;

public final class GameChromeClient extends WebChromeClient {
    public final GameActivity activity;

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        GameActivity gameActivity = this.activity;
        WebView popupView = new WebView(gameActivity);
        gameActivity.getClass();
        GameActivity.configureWebView(popupView);
        popupView.setWebViewClient(new GameWebViewClient(1, this));
        ((WebView.WebViewTransport) message.obj).setWebView(popupView);
        // Sending the message hands the view placed in the transport back to WebView, which
        // completes the window creation. Returning true tells WebView that a window was created.
        message.sendToTarget();
        return true;
    }

    public GameChromeClient(GameActivity gameActivity) {
        this.activity = gameActivity;
    }
}
