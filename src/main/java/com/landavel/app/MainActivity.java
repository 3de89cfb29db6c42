/*
 * Hosts a Capacitor bridge inside an activity. onCreate registers five app plugin classes.
 * setupBridge then loads the plugins listed in assets, wires a Cordova web view, builds the Bridge
 * and rebuilds any plugin call that saveState persisted. Each lifecycle override forwards to a
 * helper that calls the matching super method and then passes the event to every plugin handle and
 * to the Cordova web view. Resume, new-intent and license-expiry signals reach the page through
 * evaluateJavascript, and optional chaining makes them harmless when the page lacks the target
 * object.
 */
package com.landavel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.v_2;

import app.bridge.LicenseState;
import app.bridge.ProgressUpdater;

import com.getcapacitor.App;
import com.getcapacitor.CapacitorWebView;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginCall;
import com.getcapacitor.SharedFactory;
import com.getcapacitor.cordova.MockCordovaInterfaceImpl;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;
import com.getcapacitor.PluginListLoader;
import com.getcapacitor.PluginLoadException;
import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeConfig;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginManager;

import org.json.JSONException;

import logging.LogUtil;

import util.AppHelpers;

public class MainActivity extends ComponentActivity {
    /**
     * Balance of startApp increments against stopApp decrements, floored at zero; the app is
     * marked inactive only when it drops back to zero.
     */
    public int startCount = 0;
    /**
     * Set by onStop and cleared at the end of onResume, so onResume can tell the page whether the
     * activity is returning from being stopped.
     */
    public boolean stopped;
    /**
     * Appended to the plugin class list in setupBridge after the asset-loaded classes; nothing in
     * this class adds to it.
     */
    public final ArrayList<Class> extraPluginClasses = new ArrayList<>();
    public static final int ZERO = 0;
    /**
     * Assigned only at the end of setupBridge. handleActivityResult, handlePermissionsResult,
     * handleNewIntent, handleConfigurationChanged and onResume check it for null, while the other
     * lifecycle helpers use it directly and so rely on setupBridge having completed.
     */
    public Bridge bridge;
    /**
     * setupBridge stores the saved-state bundle in its field a, reads the plugin class list from
     * c, and passes the values in b, d and e into the Bridge.
     */
    public final SharedFactory launchState = new SharedFactory(this);

    /**
     * After super.onStop the count drops by one. For example, two startApp calls and one stop
     * leave 1 and appState stays active; only the stop that reaches 0 sets isActive false and
     * hands the listener to v_2.k.
     */
    public final void stopApp() {
        super.onStop();
        // Math.max keeps the count at 0 if a stop arrives without a matching start.
        startCount = Math.max(0, startCount - 1);
        if (startCount == ZERO) {
            App appState = bridge.appState;
            appState.isActive = false;
            v_2.k(appState.statusChangeListener);
        }
        // Plugins and the Cordova web view receive the stop on every call, whatever count remains.
        for (PluginHandle plugin : bridge.plugins.values()) {
            plugin.getInstance().handleOnStop();
        }
        if (bridge.cordovaWebView != null) {
            bridge.cordovaWebView.handleStop();
        }
        LogUtil.debug("App stopped");
    }

    /**
     * Called from onActivityResult. A Capacitor plugin registered for requestCode gets the result
     * first, then Cordova plugins; super sees it only when neither claims it.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.bridge == null) {
            return;
        }
        boolean success = false;
        PluginHandle plugin = this.bridge.getPluginWithRequestCode(requestCode);
        if (plugin != null && plugin.getInstance() != null) {
            // A call that setupBridge restored into bridge.savedCall is handed over only if the
            // plugin holds no call of its own, so a result arriving after the activity is
            // recreated still has a call to resolve.
            if (plugin.getInstance().getSavedCall() == null) {
                PluginCall lastCall = this.bridge.savedCall;
                if (lastCall != null) {
                    plugin.getInstance().saveCall(lastCall);
                }
            }
            plugin.getInstance().handleOnActivityResult(requestCode, resultCode, data);
            // Cleared after use so a later result for another request cannot pick up the same
            // call.
            this.bridge.savedCall = null;
            success = true;
        } else {
            LogUtil.debug("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins " + requestCode);
            if (this.bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data)) {
                success = true;
            }
        }
        if (!success) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The five app plugin classes must be in the list before setupBridge passes that list to the
     * Bridge constructor.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ((List) this.launchState.c).add(GameLauncher.class);
        ((List) this.launchState.c).add(AppAuth.class);
        ((List) this.launchState.c).add(NativeBiometricAuth.class);
        ((List) this.launchState.c).add(AppUpdater.class);
        ((List) this.launchState.c).add(AppNotifications.class);
        // setupBridge also performs super.onCreate and sets the content view. It ends by
        // delivering the launch intent through onNewIntent.
        setupBridge(savedInstanceState);
        // Records the launch intent's notificationId extra; onNewIntent does the same for each
        // later intent.
        AppHelpers.setNotificationId(this, getIntent().getStringExtra("notificationId"));
        ViewGroup root = findViewById(android.R.id.content);
        // The splash overlay is built only when the content root exists.
        if (root != null) {
            FrameLayout splash = new FrameLayout(this);
            // Clickable and focusable so touches and focus land on the overlay rather than on the
            // web view beneath it while it is shown.
            splash.setClickable(true);
            splash.setFocusable(true);
            splash.setBackground(getResources().getDrawable(R.drawable.splash, getTheme()));
            // -1 is MATCH_PARENT for both dimensions, so the overlay covers the whole content
            // area.
            splash.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

            ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(100);
            progress.setProgress(0);
            progress.setProgressDrawable(getResources().getDrawable(R.drawable.splash_progress, getTheme()));
            // Sizes are converted from dp to pixels and truncated by the int cast. At a density of
            // 2.0 the bar is 336 by 8 px with a 208 px top margin.
            int barWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, getResources().getDisplayMetrics());
            int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(barWidth, barHeight);
            // Centered in the overlay, then pushed down by the top margin set on the next line.
            barParams.gravity = Gravity.CENTER;
            barParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 104, getResources().getDisplayMetrics());
            progress.setLayoutParams(barParams);
            splash.addView(progress);
            root.addView(splash);

            // Animated values run from 0 to 94 of the bar's 100 maximum over 520 ms and are handed
            // to ProgressUpdater along with the bar.
            ValueAnimator animator = ValueAnimator.ofInt(0, 94);
            animator.setDuration(520L);
            animator.addUpdateListener(new ProgressUpdater(progress));
            animator.start();
            // Posted on the main looper after the same 520 ms as the animation, with the bar,
            // overlay and root it operates on.
            new Handler(Looper.getMainLooper()).postDelayed(new SplashEnd(progress, splash, root, 7), 520L);
        }
    }

    /**
     * Plugins and the Cordova web view get the intent before setIntent replaces the activity's
     * current one; the page is then told via resume() with no arguments. This also runs once with
     * the launch intent at the end of setupBridge.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        handleNewIntent(intent);
        setIntent(intent);
        AppHelpers.setNotificationId(this, intent.getStringExtra("notificationId"));
        if (bridge != null && bridge.webView != null) {
            WebView wv = bridge.webView;
            wv.evaluateJavascript("window.LandaVelNotificationEvents?.resume()", null);
        }
    }

    @Override
    public final void onResume() {
        resumeApp();
        if (bridge != null && bridge.webView != null) {
            // opened reflects whether onStop ran since the last resume. Returning from the
            // background sends opened:true, while a resume after only a pause sends opened:false.
            bridge.webView.evaluateJavascript("window.LandaVelNotificationEvents?.resume({native:true,opened:" + (stopped ? "true" : "false") + "})", null);
        }
        // Reset only after the value has been reported above.
        stopped = false;
        if (bridge != null && bridge.webView != null) {
            // Reads and clears the pending license-expiry flag.
            boolean licenseExpired;
            // Reading and resetting under the LicenseState class lock makes the pair one step for
            // any other code that synchronizes on that class, so a flag set in between is not lost
            // unseen.
            synchronized (LicenseState.class) {
                licenseExpired = LicenseState.expired;
                LicenseState.expired = false;
            }
            // The page is told at most once per time the flag is set, because it was cleared
            // above.
            if (licenseExpired) {
                bridge.webView.evaluateJavascript("window.LandaVelAppEvents?.licenseExpired()", null);
            }
        }
    }

    @Override
    public final void onStop() {
        // Set before stopApp so the next onResume reports opened:true.
        stopped = true;
        stopApp();
    }

    /**
     * Called from onConfigurationChanged; plugins are skipped while no bridge exists yet.
     */
    public final void handleConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (bridge == null) {
            return;
        }
        Collection<PluginHandle> plugIns = bridge.plugins.values();
        for (PluginHandle plugin : plugIns) {
            plugin.getInstance().handleOnConfigurationChanged(newConfig);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        handleConfigurationChanged(newConfig);
    }

    /**
     * super.onCreate, theme and layout come first because the WebView is looked up from
     * bridge_layout_main. The Cordova interface and web view are initialised before the Bridge so
     * it can receive their plugin manager and preferences. A call persisted by saveState is
     * rebuilt last.
     */
    public final void setupBridge(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back twice below, once for Cordova's state and once for the pending plugin call.
        this.launchState.a = savedInstanceState;
        Object plugins2 = this.launchState.c;
        // Applied to both the application and the activity before setContentView so the layout
        // inflates with this theme.
        getApplication().setTheme(R.style.AppTheme_NoActionBar);
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(R.layout.bridge_layout_main);
        AssetManager assetManager = getAssets();
        PluginListLoader loader = new PluginListLoader(17, assetManager);
        // If loading fails, the error is only logged and setup continues with the classes already
        // in the list, which include the five added in onCreate.
        try {

            ArrayList<Class> plugins = loader.loadPluginClasses();
            for (int i = 0; i < plugins.size(); i++) {
                Class plugin = plugins.get(i);
                ((List) plugins2).add(plugin);
            }

        } catch (PluginLoadException e) {

            var msg = "Error loading plugins.";
            LogUtil.error(msg, e);

        }

        LogUtil.debug("Starting BridgeActivity");
        // Extra classes go after the asset-loaded ones and keep their order.
        for (Class pluginClass : this.extraPluginClasses) {
            ((List) plugins2).add(pluginClass);
        }
        this.launchState.b = null;
        org.apache.cordova.ConfigXmlParser cordovaConfig = new org.apache.cordova.ConfigXmlParser();
        // The activity used from here on is taken from launchState, and Cordova's config.xml is
        // parsed from its application context.
        ComponentActivity activity = (ComponentActivity) this.launchState.f;
        cordovaConfig.parse(activity.getApplicationContext());
        activity.getIntent().getExtras();
        CordovaPreferences preferences = cordovaConfig.prefs;
        ArrayList entries = cordovaConfig.pluginEntries;
        MockCordovaInterfaceImpl cordovaInterface = new MockCordovaInterfaceImpl(activity);
        Bundle savedInstanceState2 = (Bundle) this.launchState.a;
        // Cordova's own saved state is restored before the web view is initialised with this
        // interface.
        if (savedInstanceState2 != null) {
            cordovaInterface.restoreInstanceState(savedInstanceState2);
        }
        androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) this.launchState.g;
        if (fragment != null) {
            // A fragment host is not supported here.
            throw null;
        }
        WebView webView = activity.findViewById(R.id.webview);
        Context context = activity.getApplicationContext();
        MockCordovaWebViewImpl cordovaWebView = new MockCordovaWebViewImpl(context);
        // init needs the parsed plugin entries and preferences; the resulting plugin manager is
        // then given to the interface and to the Bridge.
        cordovaWebView.init(cordovaInterface, entries, preferences, webView);
        PluginManager pluginManager = cordovaWebView.getPluginManager();
        cordovaInterface.onCordovaInit(pluginManager);
        v_2.g(this.launchState.i);
        Bridge bridge = new Bridge(activity, fragment, webView, (List) plugins2, (List) this.launchState.d, cordovaInterface, pluginManager, preferences, (BridgeConfig) this.launchState.b);
        // Only a CapacitorWebView gets a back reference to the bridge; a plain WebView is used as
        // it is.
        if (webView instanceof CapacitorWebView) {
            ((CapacitorWebView) webView).setBridge(bridge);
        }
        bridge.cordovaWebView = cordovaWebView;
        bridge.z = (List) this.launchState.e;
        v_2.g(this.launchState.h);
        Bundle savedInstanceState3 = (Bundle) this.launchState.a;
        // Rebuilds the call written by saveState using the same keys. Nothing is restored when no
        // plugin id was saved.
        if (savedInstanceState3 != null) {
            String lastPluginId = savedInstanceState3.getString("capacitorLastActivityPluginId");
            String lastPluginMethod = savedInstanceState3.getString("capacitorLastActivityPluginMethod");
            String lastPluginCallOptionsString = savedInstanceState3.getString("capacitorLastPluginCallOptions");
            if (lastPluginId != null) {
                if (lastPluginCallOptionsString != null) {
                    try {
                        com.getcapacitor.JSObject options = new com.getcapacitor.JSObject(lastPluginCallOptionsString);
                        // The restored call uses callback id "-1" and waits in bridge.savedCall
                        // until handleActivityResult hands it to the plugin.
                        bridge.savedCall = new PluginCall(bridge.msgHandler, lastPluginId, "-1", lastPluginMethod, options);
                    } catch (JSONException ex) {
                        // Malformed options leave savedCall unset but still allow the plugin state
                        // below to be restored.
                        LogUtil.error("Unable to restore plugin call, unable to parse persisted JSON object", ex);
                    }
                }
                Bundle pluginCallBundle = savedInstanceState3.getBundle("capacitorLastPluginCallBundle");
                PluginHandle plugin2 = bridge.plugins.get(lastPluginId);
                // Plugin state is restored only when both the bundle and a plugin with that id
                // exist; otherwise only a warning is logged.
                if (pluginCallBundle != null && plugin2 != null) {
                    plugin2.getInstance().restoreState(pluginCallBundle);
                } else {
                    LogUtil.warn("Unable to restore last plugin call");
                }
            }
        }
        // Set only after the bridge is fully wired, so the null checks elsewhere see either no
        // bridge or a complete one.
        this.bridge = bridge;
        this.bridge.preferences.getBoolean("KeepRunning", true);
        // Delivers the launch intent to plugins, Cordova and the page the same way a later intent
        // would be.
        onNewIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        destroyApp();
    }

    /**
     * Runs super.onDestroy first, then each plugin's handleOnDestroy. quitSafely then lets the
     * handler thread finish messages already due before it stops, and the Cordova web view is
     * destroyed last.
     */
    public final void destroyApp() {
        super.onDestroy();
        Bridge bridge = this.bridge;
        for (PluginHandle plugin : bridge.plugins.values()) {
            plugin.getInstance().handleOnDestroy();
        }
        bridge.handlerThread.quitSafely();
        if (bridge.cordovaWebView != null) {
            bridge.cordovaWebView.handleDestroy();
        }
        LogUtil.debug("App destroyed");
    }

    @Override
    public final void onDetachedFromWindow() {
        detachWebView();
    }

    @Override
    public final void onRestart() {
        restartApp();
    }

    public final void handleNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bridge bridge = this.bridge;
        if (bridge != null && intent != null) {
            for (PluginHandle plugin : bridge.plugins.values()) {
                plugin.getInstance().handleOnNewIntent(intent);
            }
            if (bridge.cordovaWebView != null) {
                bridge.cordovaWebView.onNewIntent(intent);
            }
        }
    }

    /**
     * Called from onDetachedFromWindow; after this the bridge's WebView is destroyed and must not
     * be used again.
     */
    public final void detachWebView() {
        super.onDetachedFromWindow();
        WebView wv = this.bridge.webView;
        wv.removeAllViews();
        wv.destroy();
    }

    @Override
    public final void onPause() {
        pauseApp();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        saveState(outState);
    }

    @Override
    public final void onStart() {
        startApp();
    }

    /**
     * Plugins get handleOnRestart here; the Cordova web view is not notified of a restart.
     */
    public final void restartApp() {
        super.onRestart();
        Collection<PluginHandle> plugIns = bridge.plugins.values();
        for (PluginHandle plugin : plugIns) {
            plugin.getInstance().handleOnRestart();
        }
        LogUtil.debug("App restarted");
    }

    /**
     * Unlike stopApp, which waits for the start count to reach 0, this marks the app active and
     * hands the listener to v_2.k on every resume.
     */
    public final void resumeApp() {
        super.onResume();
        App appState = this.bridge.appState;
        appState.isActive = true;
        v_2.k(appState.statusChangeListener);
        for (PluginHandle plugin : this.bridge.plugins.values()) {
            plugin.getInstance().handleOnResume();
        }
        Bridge bridge = this.bridge;
        if (bridge.cordovaWebView != null) {
            // KeepRunning defaults to true when the preference is absent.
            bridge.cordovaWebView.handleResume(bridge.preferences.getBoolean("KeepRunning", true));
        }
        LogUtil.debug("App resumed");
    }

    public final void pauseApp() {
        super.onPause();
        Bridge bridge = this.bridge;
        Collection<PluginHandle> plugIns = bridge.plugins.values();
        for (PluginHandle plugin : plugIns) {
            plugin.getInstance().handleOnPause();
        }
        if (bridge.cordovaWebView != null) {
            // Passes true when KeepRunning is true, which is the default, or when a Cordova
            // activity result callback is still pending. A pending callback therefore counts even
            // with KeepRunning set to false.
            boolean keepRunning = bridge.preferences.getBoolean("KeepRunning", true) || bridge.cordovaInterface.getActivityResultCallback() != null;
            bridge.cordovaWebView.handlePause(keepRunning);
        }
        LogUtil.debug("App paused");
    }

    /**
     * Persists the bridge's pending plugin call so setupBridge can rebuild it after recreation.
     * Nothing is written when there is no pending call, when its plugin id has no handle, or when
     * the plugin returns a null state bundle.
     */
    public final void saveState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bridge bridge = this.bridge;
        LogUtil.debug("Saving instance state!");
        PluginCall lastCall = bridge.savedCall;
        if (lastCall != null) {
            PluginHandle handle = bridge.plugins.get(lastCall.pluginId);
            if (handle == null) return;
            Bundle pluginState = handle.getInstance().saveInstanceState();
            if (pluginState != null) {
                outState.putString("capacitorLastActivityPluginId", lastCall.pluginId);
                outState.putString("capacitorLastActivityPluginMethod", lastCall.methodName);
                // Options are stored as a JSON string and parsed back into a JSObject in
                // setupBridge.
                outState.putString("capacitorLastPluginCallOptions", lastCall.data.toString());
                outState.putBundle("capacitorLastPluginCallBundle", pluginState);
            } else {
                LogUtil.warn("Couldn't save last " + lastCall.pluginId + "'s Plugin " + lastCall.methodName + " call");
            }
        }
    }

    /**
     * Counterpart of stopApp's decrement; plugins and Cordova receive onStart on every call.
     */
    public final void startApp() {
        super.onStart();
        this.startCount++;
        for (PluginHandle plugin : this.bridge.plugins.values()) {
            plugin.getInstance().handleOnStart();
        }
        Bridge bridge = this.bridge;
        if (bridge.cordovaWebView != null) {
            bridge.cordovaWebView.handleStart();
        }
        LogUtil.debug("App started");
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        handlePermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * With no plugin for requestCode, Cordova plugins are tried. A plugin whose
     * getPluginAnnotation is null receives the result through handleRequestPermissionsResult. Any
     * other plugin is not called here, so success stays false and super handles the result.
     */
    public final void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Bridge bridge = this.bridge;
        if (bridge == null) {
            return;
        }
        PluginHandle plugin = bridge.getPluginWithRequestCode(requestCode);
        boolean success = false;
        if (plugin == null) {
            LogUtil.debug("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins " + requestCode);
            try {
                if (bridge.cordovaInterface.handlePermissionResult(requestCode, permissions, grantResults)) {
                    success = true;
                }
            } catch (JSONException ex) {
                // The exception is logged and leaves success false, so super still receives the
                // result.
                LogUtil.debug("Error on Cordova plugin permissions request " + ex.getMessage());
            }
        } else if (plugin.getPluginAnnotation() == null) {
            plugin.getInstance().handleRequestPermissionsResult(requestCode, permissions, grantResults);
            success = true;
        }
        if (!success) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
