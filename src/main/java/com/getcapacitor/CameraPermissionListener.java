/*
 * Resumes a camera file chooser after the permission prompt, holding the callback for exactly one
 * chooser request. LauncherResultCallback passes true only when every requested permission was
 * granted; true reopens the camera path with the saved callback and params, and false answers the
 * chooser as cancelled.
 */
package com.getcapacitor;

import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import logging.LogUtil;

/**
 * Opens the file chooser once the camera permission request has resolved,
 * or cancels the chooser when the permission was not granted.
 */
public final class CameraPermissionListener implements PermissionListener {

    public final BridgeWebChromeClient chromeClient;
    public final ValueCallback callback;
    public final WebChromeClient.FileChooserParams params;
    public final boolean video;

    public CameraPermissionListener(
        BridgeWebChromeClient chooser,
        ValueCallback fileCallback,
        WebChromeClient.FileChooserParams chooserParams,
        boolean useCamera
    ) {
        this.chromeClient = chooser;
        this.callback = fileCallback;
        this.params = chooserParams;
        this.video = useCamera;
    }

    @Override
    public final void onPermissionResult(Boolean granted) {
        BridgeWebChromeClient chooser = chromeClient;
        // Unboxing a null result throws here, so callers must pass true or false.
        boolean isGranted = granted;
        ValueCallback fileCallback = callback;
        if (isGranted) {
            // openCamera falls back to the picker itself, so a granted permission still answers
            // the chooser if capture fails. video selects video capture over a photo.
            chooser.openCamera(fileCallback, params, video);
        } else {
            String tag = LogUtil.tag("FileChooser");
            if (LogUtil.isLoggingEnabled()) {
                Log.w(tag, "Camera permission not granted");
            }
            // WebView expects every chooser callback to be answered. A null value completes the
            // request as cancelled.
            fileCallback.onReceiveValue(null);
        }
    }
}
