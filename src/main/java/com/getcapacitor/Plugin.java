/*
 * Base class of plugins. PluginHandle creates the instance and calls wire, and after that the
 * bridge sends PluginCalls to its @PluginMethod methods. It keeps three kinds of call state:
 * kept-alive listener calls per event name, at most one pending permission request with the name
 * of its callback, and one saved call whose options go into the instance-state bundle. Permission
 * requests run through a launcher registered in wire. Its result records denials in shared
 * preferences and then runs the named @PermissionCallback by reflection. The lifecycle hooks are
 * empty defaults for subclasses.
 */
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.LogUtil;

/** Base class of the native plugins the page calls through the bridge. */
public class Plugin {
    /**
     * Null until wire runs, and getContext, getActivity and all the permission methods depend on
     * it.
     */
    private Bridge bridge;
    private PluginHandle handle;
    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Only one request is tracked: a new request replaces this field and permissionCallback before
     * an earlier result arrives.
     */
    private PluginCall permissionCall;
    private String permissionCallback;
    private PluginCall savedCall;
    /**
     * Maps an event name to its kept-alive addListener calls; the concurrent map and copy-on-write
     * lists let notifyListeners iterate on any thread while addListener adds.
     */
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    /** Wires a new instance to its bridge; permission results come back through the activity. */
    void wire(Bridge bridge, PluginHandle handle) {
        this.bridge = bridge;
        this.handle = handle;
        this.permissionLauncher = bridge.getActivity().registerForActivityResult(this::permissionResult);
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public androidx.activity.ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String event = call.getString("eventName", null);
        if (event == null) {
            call.reject("eventName is required");
            return;
        }
        // The call is stored and not resolved here; keepAlive makes every later resolve send
        // save=true, so the page keeps the callback.
        call.keepAlive = true;
        // Registering the same event twice keeps both calls, and each one receives every
        // notification.
        listeners.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Sends data to every page listener of the event; safe from any thread. */
    public void notifyListeners(String event, JSObject data) {
        // An event with no listeners sends nothing; every stored call gets the same data object.
        List<PluginCall> calls = listeners.get(event);
        if (calls != null) {
            for (PluginCall call : calls) {
                call.resolve(data);
            }
        }
    }

    private String[] aliasStrings(String alias) {
        // Linear search through the @CapacitorPlugin permissions, where the first exact alias
        // match wins and null means undeclared; handle must already be set by wire.
        for (Permission p : handle.getPluginAnnotation().permissions()) {
            if (p.alias().equals(alias)) {
                return p.strings();
            }
        }
        return null;
    }

    private SharedPreferences permissionPrefs() {
        // One preferences file shared by all plugins, keyed by the raw permission string, holding
        // true when that permission was last denied.
        return getContext().getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE);
    }

    public PermissionState getPermissionState(String alias) {
        String[] strings = aliasStrings(alias);
        if (strings == null) {
            return null;
        }
        // Starts at GRANTED and lowers it: any ungranted permission makes it PROMPT, and one whose
        // stored flag is true returns DENIED at once. Example: an alias with two permissions, the
        // first granted and the second not granted with a stored true, gives DENIED; with no
        // stored flag it gives PROMPT. An alias with no strings stays GRANTED.
        PermissionState state = PermissionState.GRANTED;
        for (String permission : strings) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (permissionPrefs().getBoolean(permission, false)) {
                    return PermissionState.DENIED;
                }
                state = PermissionState.PROMPT;
            }
        }
        return state;
    }

    /** Asks the system for the alias' permissions; the named @PermissionCallback gets the call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] strings = aliasStrings(alias);
        if (strings == null) {
            call.reject("Undeclared permission alias: " + alias);
            return;
        }
        // The call and callback name are kept until permissionResult reads them.
        permissionCall = call;
        permissionCallback = callbackName;
        permissionLauncher.launch(strings);
    }

    private void permissionResult(Map<String, Boolean> result) {
        SharedPreferences.Editor editor = permissionPrefs().edit();
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            // Every permission in the result is written, false when granted, so a later grant
            // clears a stored DENIED state; apply saves in the background.
            editor.putBoolean(entry.getKey(), !entry.getValue());
        }
        editor.apply();
        // The fields are read and cleared before the callback runs, so the callback can start a
        // new request without losing it.
        PluginCall call = permissionCall;
        String name = permissionCallback;
        permissionCall = null;
        permissionCallback = null;
        // A result with no recorded callback name only updates the preferences.
        if (name == null) {
            return;
        }
        try {
            // getMethod finds only public methods, inherited ones included, that take exactly one
            // PluginCall.
            Method method = getClass().getMethod(name, PluginCall.class);
            // Only methods marked @PermissionCallback are run; any other match is handled like a
            // missing method.
            if (!method.isAnnotationPresent(PermissionCallback.class)) {
                throw new NoSuchMethodException(name + " is not a @PermissionCallback");
            }
            method.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            LogUtil.error("Unable to run permission callback " + name, e);
            if (call != null) {
                call.reject("Unable to run permission callback");
            }
        }
    }

    public void saveCall(PluginCall call) {
        // Only one call is kept, and saving another replaces it.
        savedCall = call;
    }

    public PluginCall getSavedCall() {
        return savedCall;
    }

    /** State kept across recreation: the saved call's options, or null without one. */
    public Bundle saveInstanceState() {
        if (savedCall == null) {
            return null;
        }
        Bundle state = new Bundle();
        // Only the options are stored, under "_json"; the callback id and the method name are not.
        state.putString("_json", savedCall.data.toString());
        return state;
    }

    /**
     * The default ignores the bundle; subclasses override this and the hooks below to react to
     * restore, activity lifecycle and result events.
     */
    public void restoreState(Bundle state) {}

    public void handleOnStart() {}

    public void handleOnStop() {}

    public void handleOnResume() {}

    public void handleOnPause() {}

    public void handleOnRestart() {}

    public void handleOnDestroy() {}

    public void handleOnNewIntent(Intent intent) {}

    public void handleOnConfigurationChanged(Configuration newConfig) {}

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {}

    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
