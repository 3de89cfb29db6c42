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
public class d_2 {
    private final androidx.activity.ComponentActivity activity;
    private final Handler pluginHandler;
    public final WebView k;
    public final MockCordovaInterfaceImpl l;
    public MockCordovaWebViewImpl m;
    public final org.apache.cordova.CordovaPreferences n;
    public final App p = new App();
    public final MessageHandler q;
    public final HandlerThread r = new HandlerThread("CapacitorPlugins");
    /** Registered plugins by id, in registration order. */
    public final LinkedHashMap<String, PluginHandle> v = new LinkedHashMap<>();
    /** Kept-alive calls (listeners) by callback id. */
    public final Map<String, PluginCall> w = new ConcurrentHashMap<>();
    /** The call waiting for an activity result, kept across recreation. */
    public PluginCall y;
    public List z;

    public d_2(androidx.activity.ComponentActivity activity, androidx.fragment.app.Fragment fragment, WebView webView, List<Class> pluginClasses,
            List<Plugin> pluginInstances, MockCordovaInterfaceImpl cordovaInterface, org.apache.cordova.PluginManager pluginManager,
            org.apache.cordova.CordovaPreferences preferences, r_2 config) {
        this.activity = activity;
        this.k = webView;
        this.l = cordovaInterface;
        this.n = preferences;
        r.start();
        pluginHandler = new Handler(r.getLooper());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new p_2(this));
        q = new MessageHandler(this);
        webView.addJavascriptInterface(q, "androidBridge");
        for (Class pluginClass : pluginClasses) {
            register(pluginClass, null);
        }
        if (pluginInstances != null) {
            for (Plugin plugin : pluginInstances) {
                register(plugin.getClass(), plugin);
            }
        }
        webView.loadUrl((config != null ? config : new r_2()).a);
    }

    private void register(Class pluginClass, Plugin instance) {
        try {
            PluginHandle handle = new PluginHandle(this, pluginClass, instance);
            v.put(handle.getId(), handle);
            LogUtil.debug("Registering plugin: " + handle.getId());
        } catch (d0_2 e) {
            LogUtil.error("Unable to load plugin " + pluginClass.getName(), e);
        }
    }

    public androidx.activity.ComponentActivity getActivity() {
        return activity;
    }

    /** Runs the task on the main thread. */
    public void a(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** The plugin that declared this activity request code, or null. */
    public PluginHandle c(int requestCode) {
        for (PluginHandle handle : v.values()) {
            for (int code : handle.getPluginAnnotation().requestCodes()) {
                if (code == requestCode) {
                    return handle;
                }
            }
        }
        return null;
    }

    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = v.get(pluginId);
        if (handle == null) {
            call.reject("Plugin not found: " + pluginId);
            return;
        }
        pluginHandler.post(new b_2(this, handle, methodName, call, 0));
    }
}
