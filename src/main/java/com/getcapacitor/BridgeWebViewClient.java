/*
 * Serves the web app from the assets/public folder for any request whose host is localhost, and
 * leaves every other host to the network. Navigation follows the same split: localhost pages load
 * in the WebView, and any other link goes to the system as an ACTION_VIEW intent.
 */
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import logging.LogUtil;

/** Serves https://localhost/ from assets/public and sends every other page out of the WebView. */
public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The request overloads pass the URL string on, so both callback forms share one code
        // path.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Only the host is checked, so any scheme or port on localhost is served from assets.
        // Returning null tells WebView to load the request itself.
        if (!"localhost".equals(uri.getHost())) {
            return null;
        }
        // The query is not part of getPath, so a request for /app/ with a query string becomes
        // /app/index.html and then public/app/index.html.
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        if (path.endsWith("/")) {
            path += "index.html";
        }
        // A missing asset makes the handler return null, which becomes the 404 below.
        WebResourceResponse asset = new androidx.webkit.WebViewAssetLoader.AssetsPathHandler(bridge.getActivity()).handle("public" + path);
        if (asset == null) {
            LogUtil.warn("No asset for " + url);
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
        return asset;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if ("localhost".equals(Uri.parse(url).getHost())) {
            // Returning false keeps localhost navigation inside the WebView.
            return false;
        }
        try {
            bridge.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            LogUtil.warn("No app opens " + url);
        }
        // Returning true stops the WebView from loading the page, even when no app could open it.
        return true;
    }
}
