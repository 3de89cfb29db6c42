/*
 * Supplies WebView callbacks for two roles chosen by mode. The owner is the GameActivity in mode 0
 * and the GameChromeClient otherwise. In the main view, each page start clears the NativeBridge's
 * sinks and pending ids and resets the overlay, each page finish injects the bridge script on
 * HTTPS pages, TLS errors cancel the load, and non-HTTPS navigations are blocked. In popups, every
 * finished page and every navigation request goes to GameActivity.guardNavigation.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.landavel.app.GameActivity;

import urlcheck.UrlChecker;

// Mode 0 serves the main game view; any other mode serves popup windows and hands navigation to the activity.
public final class GameWebViewClient extends WebViewClient {
    public final int mode;
    /**
     * Cast to GameActivity in mode 0 and to GameChromeClient otherwise. An owner of the wrong type
     * for its mode makes the callbacks throw ClassCastException.
     */
    public final Object owner;

    @Override
    public final void onPageFinished(WebView webView, String url) {
        int currentMode = this.mode;
        Object obj = this.owner;
        switch (currentMode) {
            case 0:
                super.onPageFinished(webView, url);
                GameActivity gameActivity = (GameActivity) obj;
                gameActivity.urlValidator.getClass();
                // A non-null result from UrlChecker means the URL passed the HTTPS check. Only
                // such pages are considered for injection.
                boolean valid = UrlChecker.validateHttps(url) != null;
                if (valid) {
                    ScriptInjector jsBridgeScript = gameActivity.webBridge;
                    // Injection needs injected to be false and the view's current URL to pass as
                    // well. The init script and the bridge script then run as one evaluation,
                    // joined by a newline.
                    if (!jsBridgeScript.injected && UrlChecker.validateHttps(webView.getUrl()) != null) {
                        webView.evaluateJavascript(ScriptInjector.buildInitScript(webView.getContext()) + "\n" + jsBridgeScript.script, null);
                    }
                }
                return;
            default:
                super.onPageFinished(webView, url);
                GameActivity.guardNavigation(((GameChromeClient) obj).activity, webView, url);
                return;
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        Object obj = this.owner;
        switch (this.mode) {
            case 0:
                super.onPageStarted(webView, url, bitmap);
                GameActivity gameActivity = (GameActivity) obj;
                NativeBridge pageState = gameActivity.messageRouter;
                // These are cleared at every main-view page start, so handlers and pending ids set
                // for the previous page are not kept into the new one.
                pageState.commandSink = null;
                pageState.navSink = null;
                pageState.pendingCommandId = null;
                pageState.pendingTarget = null;
                OverlayWebView loadingIndicator = gameActivity.overlayView;
                // The overlay may be absent. When it exists, it is made fully transparent, its
                // state and bounds are dropped, and then it is rendered again.
                if (loadingIndicator != null) {
                    loadingIndicator.pendingState = null;
                    loadingIndicator.setAlpha(0.0f);
                    loadingIndicator.bounds = null;
                    loadingIndicator.renderPanel();
                    return;
                }
                return;
            default:
                super.onPageStarted(webView, url, bitmap);
                return;
        }
    }

    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (this.mode) {
            case 0:
                Log.w("LandaVelGame", "TLS validation failed; navigation cancelled.");
                // The main view never proceeds past a certificate error. Popup mode leaves the
                // decision to the superclass.
                sslErrorHandler.cancel();
                return;
            default:
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        int currentMode = this.mode;
        Object obj = this.owner;
        String url = "";
        switch (currentMode) {
            case 0:
                // A missing request or URL leaves url empty, and it is then checked like any other
                // value.
                if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
                    url = webResourceRequest.getUrl().toString();
                }
                GameActivity gameActivity = (GameActivity) obj;
                gameActivity.urlValidator.getClass();
                boolean allowed = UrlChecker.validateHttps(url) != null;
                if (!allowed) {
                    // Blocked-page and blank URLs are refused silently. Any other refused URL
                    // shows a short toast asking for an HTTPS address.
                    if (!(url != null && (url.startsWith("about:blank#blocked") || url.equals("about:blank")))) {
                        Toast.makeText(gameActivity, "請使用 HTTPS 網址開啟遊戲", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true cancels the load, so the main view only follows URLs that
                // UrlChecker accepts.
                return !allowed;
            default:
                if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
                    url = webResourceRequest.getUrl().toString();
                }
                GameActivity.guardNavigation(((GameChromeClient) obj).activity, webView, url);
                // Popups never load links themselves. The URL, possibly empty, is handed to the
                // activity's guard, and the load is always cancelled here.
                return true;
        }
    }

    public GameWebViewClient(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }
}
