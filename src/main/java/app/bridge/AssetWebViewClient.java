/*
 * Restricts the overlay WebView to three kinds of bundled asset URLs. It serves those through the
 * WebViewAssetLoader, answers every other resource request with an empty body and refuses every
 * navigation.
 */
package app.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import androidx.webkit.WebViewAssetLoader;

/** 只放行面板 overlay 自己的資源，其餘請求回空白內容，並攔下所有導覽。 */
public final class AssetWebViewClient extends WebViewClient {
    public final WebViewAssetLoader assetLoader;

    public AssetWebViewClient(WebViewAssetLoader loader) { assetLoader = loader; }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Matching is on the whole URL string, so the page and the script must be requested with
        // nothing appended. Icons only need the folder prefix.
        if (url.equals("https://appassets.androidplatform.net/assets/public/native-panel-overlay.html")
                || url.equals("https://appassets.androidplatform.net/assets/public/native-panel-overlay.js")
                || url.startsWith("https://appassets.androidplatform.net/assets/public/panel-icons/")) {
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }
        // An empty response, rather than null, stops WebView from fetching the request over the
        // network itself.
        return new WebResourceResponse(
                "text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels every navigation, so links or redirects in the overlay never
        // leave the loaded page.
        return true;
    }
}
