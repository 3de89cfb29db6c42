/*
 * Receives results from the two launchers that BridgeWebChromeClient registers and hands them to
 * the listener that client currently holds. The listener fields are read when the result arrives,
 * so the listener the client stored last gets it. Listeners are not cleared afterwards.
 */
package com.getcapacitor;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

// Activity result callback: kind 0 reports whether every requested permission was granted,
// any other kind forwards the activity result to the owner's listener.
public final class LauncherResultCallback implements ActivityResultCallback {
    /**
     * Selects the branch in onActivityResult: 0 reads a permission map, anything else an
     * ActivityResult.
     */
    public final int kind;
    public final BridgeWebChromeClient chromeClient;

    public LauncherResultCallback(BridgeWebChromeClient owner, int kind) {
        this.kind = kind;
        this.chromeClient = owner;
    }

    @Override
    public void onActivityResult(final Object opt) {
        switch (kind) {
            case 0: {
                Map<String, Boolean> result = (Map<String, Boolean>) opt;
                // Without a listener the result is dropped.
                if (chromeClient.permissionListener != null) {
                    boolean allAllowed = true;
                    // The loop does not stop at the first denial, and an empty map leaves
                    // allAllowed true.
                    for (Boolean v : result.values()) {
                        if (!v) {
                            allAllowed = false;
                        }
                    }
                    // For example, a map with the camera denied gives false, and
                    // CameraPermissionListener then cancels the chooser.
                    chromeClient.permissionListener.onPermissionResult(allAllowed);
                }
                break;
            }
            default: {
                ActivityResult result = (ActivityResult) opt;
                if (chromeClient.activityListener != null) {
                    chromeClient.activityListener.onActivityResult(result);
                }
                break;
            }
        }
    }
}
