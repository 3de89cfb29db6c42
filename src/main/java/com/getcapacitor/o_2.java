package com.getcapacitor;

/** Listener for the camera permission result of the file chooser. */
public interface o_2 {
    void c(Boolean granted);
}
