// Stands in for Cordova's PluginManager: fans lifecycle events out to Cordova plugins.
package org.apache.cordova;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    /** Cordova plugin entries from config.xml; none in this app, so every event reaches no one. */
    private final List entries;

    public PluginManager(List entries) {
        this.entries = entries != null ? entries : new ArrayList();
    }

    public void onStart() {}

    public void onStop() {}

    public void onPause(boolean keepRunning) {}

    public void onResume(boolean keepRunning) {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}
}
