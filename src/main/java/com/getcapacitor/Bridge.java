/*
 * Sets up the WebView for the web app, builds plugin handles and routes page calls to them. The
 * constructor enables JavaScript and DOM storage, installs the bridge's view and chrome clients,
 * exposes the message handler as androidBridge and registers plugins. Only then does it load the
 * start URL, so the first page load already sees the handler. callPluginMethod looks up the plugin
 * by id and posts a kind 0 DeferredTask to the CapacitorPlugins thread, which runs the method and
 * saves kept-alive calls. executeOnMainThread moves work back to the UI thread.
 */
package com.getcapacitor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.LogUtil;

/**
 * The bridge: starts the web app in the WebView, creates the plugins and carries page calls to
 * them on its own thread.
 */
public class Bridge {
    private final androidx.activity.ComponentActivity activity;
    /**
     * Bound to handlerThread's looper, so every plugin method runs on that one thread in the order
     * it was posted.
     */
    private final Handler pluginHandler;
    public final WebView webView;
    public final MockCordovaInterfaceImpl cordovaInterface;
    public MockCordovaWebViewImpl cordovaWebView;
    public final org.apache.cordova.CordovaPreferences preferences;
    public final App appState = new App();
    public final MessageHandler msgHandler;
    public final HandlerThread handlerThread = new HandlerThread("CapacitorPlugins");
    /** Registered plugins by id, in registration order. */
    public final LinkedHashMap<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** Kept-alive calls (listeners) by callback id. */
    public final Map<String, PluginCall> savedCalls = new ConcurrentHashMap<>();
    /** The call waiting for an activity result, kept across recreation. */
    public PluginCall savedCall;
    public List z;

    public Bridge(androidx.activity.ComponentActivity activity, androidx.fragment.app.Fragment fragment, WebView webView, List<Class> pluginClasses,
            List<Plugin> pluginInstances, MockCordovaInterfaceImpl cordovaInterface, org.apache.cordova.PluginManager pluginManager,
            org.apache.cordova.CordovaPreferences preferences, BridgeConfig config) {
        this.activity = activity;
        this.webView = webView;
        this.cordovaInterface = cordovaInterface;
        this.preferences = preferences;
        // getLooper returns null for a thread that has not started, so start must come first.
        handlerThread.start();
        pluginHandler = new Handler(handlerThread.getLooper());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        // The chrome client registers activity result launchers in its constructor. androidx
        // allows that only before the activity reaches STARTED, so the bridge has to be built
        // early in the activity's lifecycle.
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        msgHandler = new MessageHandler(this);
        webView.addJavascriptInterface(msgHandler, "androidBridge");
        // Classes register before instances. A later handle with the same id replaces the earlier
        // handle's value but keeps its position in the map.
        for (Class pluginClass : pluginClasses) {
            register(pluginClass, null);
        }
        if (pluginInstances != null) {
            for (Plugin plugin : pluginInstances) {
                register(plugin.getClass(), plugin);
            }
        }
        // A null config falls back to BridgeConfig's default start URL.
        webView.loadUrl((config != null ? config : new BridgeConfig()).startUrl);
    }

    private void register(Class pluginClass, Plugin instance) {
        try {
            PluginHandle handle = new PluginHandle(this, pluginClass, instance);
            // put replaces any handle already stored under the same id.
            plugins.put(handle.getId(), handle);
            LogUtil.debug("Registering plugin: " + handle.getId());
        } catch (PluginLoadException e) {
            // A plugin that fails to load is logged and skipped, so the rest still register and
            // calls to it are rejected as not found.
            LogUtil.error("Unable to load plugin " + pluginClass.getName(), e);
        }
    }

    public androidx.activity.ComponentActivity getActivity() {
        return activity;
    }

    /** Runs the task on the main thread. */
    public void executeOnMainThread(Runnable task) {
        // Always posts, even from the main thread, so the task runs after the current message
        // rather than inline.
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The plugin that declared this activity request code, or null. */
    public PluginHandle getPluginWithRequestCode(int requestCode) {
        // Scans in registration order and returns the first plugin whose annotation lists the
        // code. If two plugins declare the same code, the earlier one wins.
        for (PluginHandle handle : plugins.values()) {
            for (int code : handle.getPluginAnnotation().requestCodes()) {
                if (code == requestCode) {
                    return handle;
                }
            }
        }
        return null;
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            // An unknown id is rejected on the calling thread, and nothing is posted.
            call.reject("Plugin not found: " + pluginId);
            return;
        }
        // The generic DeferredTask constructor stores the bridge, handle, method name and call in
        // the order that kind 0 reads them back.
        pluginHandler.post(new DeferredTask(this, handle, methodName, call, 0));
    }
}
