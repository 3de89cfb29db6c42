package app.bridge;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import m0.e_2;

/** 只放行面板 overlay 自己的資源，其餘請求回空白內容，並攔下所有導覽。 */
public final class AssetWebViewClient extends WebViewClient {
    public final e_2 assetLoader;

    public AssetWebViewClient(e_2 loader) { assetLoader = loader; }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (url.equals("https://appassets.androidplatform.net/assets/public/native-panel-overlay.html")
                || url.equals("https://appassets.androidplatform.net/assets/public/native-panel-overlay.js")
                || url.startsWith("https://appassets.androidplatform.net/assets/public/panel-icons/")) {
            return assetLoader.a(request.getUrl());
        }
        return new WebResourceResponse(
                "text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return true;
    }
}
