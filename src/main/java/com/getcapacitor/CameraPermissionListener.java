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

    public final BridgeWebChromeClient a;
    public final ValueCallback b;
    public final WebChromeClient.FileChooserParams c;
    public final boolean d;

    public CameraPermissionListener(
        BridgeWebChromeClient chooser,
        ValueCallback fileCallback,
        WebChromeClient.FileChooserParams chooserParams,
        boolean useCamera
    ) {
        this.a = chooser;
        this.b = fileCallback;
        this.c = chooserParams;
        this.d = useCamera;
    }

    @Override
    public final void c(Boolean granted) {
        BridgeWebChromeClient chooser = a;
        // Unboxing a null result throws here, so callers must pass true or false.
        boolean isGranted = granted;
        ValueCallback fileCallback = b;
        if (isGranted) {
            chooser.c(fileCallback, c, d);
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
