/*
 * Keeps the activity, the restored bundle and the plugin manager it is given. Its result and
 * permission handlers always return false and its result callback is always null, so callers
 * always go on with their own handling.
 */
package com.getcapacitor.cordova;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

/** Cordova interface for the bridge. The app has no Cordova plugins, so nothing is ever pending. */
public class MockCordovaInterfaceImpl {
    private final androidx.activity.ComponentActivity activity;
    private Bundle savedState;
    private org.apache.cordova.PluginManager pluginManager;

    public MockCordovaInterfaceImpl(androidx.activity.ComponentActivity activity) {
        this.activity = activity;
    }

    public void restoreInstanceState(Bundle state) {
        // The bundle is stored as given and is not read again by the methods shown.
        savedState = state;
    }

    public void onCordovaInit(org.apache.cordova.PluginManager manager) {
        pluginManager = manager;
    }

    /**
     * Returning false reports the activity result as not consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Declares JSONException but never throws it; always returns false, so the permission result
     * is not consumed.
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        return false;
    }

    public Object getActivityResultCallback() {
        return null;
    }
}
