/*
 * Holds a web view and a Cordova plugin manager that init creates, and passes lifecycle events on
 * to that manager. It also pauses and resumes the web view's own processing. init must run before
 * any handle method, because those methods dereference pluginManager and webView, which start as
 * null.
 */
package com.getcapacitor.cordova;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.List;

/** Cordova web view: forwards lifecycle events to the Cordova plugin manager. */
public class MockCordovaWebViewImpl {
    private final Context context;
    private WebView webView;
    private org.apache.cordova.PluginManager pluginManager;

    public MockCordovaWebViewImpl(Context context) {
        this.context = context;
    }

    /**
     * The cordova and preferences arguments are not kept; only entries is used to build the
     * manager.
     */
    public void init(MockCordovaInterfaceImpl cordova, List entries, org.apache.cordova.CordovaPreferences preferences, WebView webView) {
        this.webView = webView;
        this.pluginManager = new org.apache.cordova.PluginManager(entries);
    }

    public org.apache.cordova.PluginManager getPluginManager() {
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

    /**
     * With keepRunning true only the plugins are told, and the web view and its timers keep
     * running.
     */
    public void handlePause(boolean keepRunning) {
        pluginManager.onPause(keepRunning);
        if (!keepRunning) {
            webView.onPause();
            // pauseTimers pauses JavaScript timers and layout for every WebView in the process,
            // not only this one.
            webView.pauseTimers();
        }
    }

    /**
     * Resume always runs: the view and its timers restart before the plugins are notified, even if
     * they were never paused.
     */
    public void handleResume(boolean keepRunning) {
        webView.onResume();
        webView.resumeTimers();
        pluginManager.onResume(keepRunning);
    }
}
