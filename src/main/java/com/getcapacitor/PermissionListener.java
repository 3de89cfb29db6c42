package com.getcapacitor;

/** Listener for the camera permission result of the file chooser. */
public interface PermissionListener {
    void c(Boolean granted);
}
