/*
 * Single-method callback that receives a permission outcome as a boxed Boolean.
 */
package com.getcapacitor;

/** Listener for the camera permission result of the file chooser. */
public interface PermissionListener {
    void onPermissionResult(Boolean granted);
}
