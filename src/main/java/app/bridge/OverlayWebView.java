/*
 * Creates a transparent WebView that loads the bundled panel page from the asset domain, limited
 * by AssetWebViewClient, and listens for messages from that origin. Other code sets ready,
 * pendingState and bounds. renderPanel pushes the state to the page once it is ready, and bounds
 * decides which touches this view takes.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 透明的原生面板 overlay WebView：載入內附的面板頁面、把狀態交給頁面繪製，
 * 並只接手落在面板範圍內的觸控。
 */
public final class OverlayWebView extends WebView {
    public static final int defaultMode = 0;
    public JSONObject pendingState;
    public boolean ready;
    public RectF bounds;

    public OverlayWebView(Context ctx, callback.CallbackWrapper overlayCallback) {
        super(ctx);
        setBackgroundColor(Color.TRANSPARENT);
        // Starts fully transparent; nothing in this class makes it visible.
        setAlpha(0f);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        List<Pair> routes = new ArrayList<>();
        WebViewAssetLoader.AssetsPathHandler handler = new WebViewAssetLoader.AssetsPathHandler(ctx);
        routes.add(new Pair("/assets/", handler));
        List<WebViewAssetLoader.PathMatcher> entries = new ArrayList<>();
        for (Pair route : routes) {
            String pathPrefix = (String) route.first;
            WebViewAssetLoader.PathHandler assetHandler = (WebViewAssetLoader.PathHandler) route.second;
            // The false flag serves assets only over https on that domain.
            entries.add(new WebViewAssetLoader.PathMatcher("appassets.androidplatform.net", pathPrefix, false, assetHandler));
        }
        WebViewAssetLoader loader = new WebViewAssetLoader(entries);
        setWebViewClient(new AssetWebViewClient(loader));
        // Only the asset origin may post to this listener. Its messages reach overlayCallback
        // through SharedCallback kind 5.
        webmessage.WebMessageSupport.addListener(this, "LandaVelPanelBridge", Collections.singleton("https://appassets.androidplatform.net"),
                new com.getcapacitor.SharedCallback(this, 5, overlayCallback));

        loadUrl("https://appassets.androidplatform.net/assets/public/native-panel-overlay.html");
    }

    /** 頁面就緒後把 pendingState 交給面板繪製；state 為 null 時傳入 null。 */
    public void renderPanel() {
        // Before ready, the state only waits in pendingState, and a later call must render it.
        if (!ready) return;
        JSONObject s = pendingState;
        String payload = s == null ? "null" : s.toString();
        // The JSON text is spliced in as a JavaScript object literal. The optional call does
        // nothing if the page has not defined the renderer.
        evaluateJavascript("window.LandaVelPanelRender?.("+payload+")", null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 按下點不在面板範圍內（或尚無範圍）時不接手，讓手勢交給底下的 view。
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            RectF rect = bounds;
            // Coordinates are relative to this view, so bounds must use the same space. Declining
            // ACTION_DOWN means the rest of that gesture is not delivered here either.
            if (rect == null || !rect.contains(event.getX(), event.getY())) return false;
        }
        return super.dispatchTouchEvent(event);
    }
}
