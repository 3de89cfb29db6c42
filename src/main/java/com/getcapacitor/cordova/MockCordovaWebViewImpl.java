package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

/** Cordova web view: forwards lifecycle events to the Cordova plugin manager. */
public class MockCordovaWebViewImpl {
    private final Context context;
    private WebView webView;
    private o3.i0_2 pluginManager;

    public MockCordovaWebViewImpl(Context context) {
        this.context = context;
    }

    public void init(MockCordovaInterfaceImpl cordova, List entries, o3.p_2 preferences, WebView webView) {
        this.webView = webView;
        this.pluginManager = new o3.i0_2(entries);
    }

    public o3.i0_2 getPluginManager() {
        return pluginManager;
    }

    public void handleStart() {
        pluginManager.onStart();
    }

    public void handleStop() {
        pluginManager.onStop();
    }

    public void handleDestroy() {
        pluginManager.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        pluginManager.onNewIntent(intent);
    }

    public void handlePause(boolean keepRunning) {
        pluginManager.onPause(keepRunning);
        if (!keepRunning) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    public void handleResume(boolean keepRunning) {
        webView.onResume();
        webView.resumeTimers();
        pluginManager.onResume(keepRunning);
    }
}
