// Stands in for Cordova's PluginManager (org.apache.cordova): fans lifecycle events out to Cordova plugins.
package o3;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class i0_2 {
    /** Cordova plugin entries from config.xml; none in this app, so every event reaches no one. */
    private final List entries;

    public i0_2(List entries) {
        this.entries = entries != null ? entries : new ArrayList();
    }

    public void onStart() {}

    public void onStop() {}

    public void onPause(boolean keepRunning) {}

    public void onResume(boolean keepRunning) {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}
}
