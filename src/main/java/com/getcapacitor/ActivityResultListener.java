package com.getcapacitor;

import androidx.activity.result.ActivityResult;

/**
 * Callback for activity results; implementations choose behaviour by their kind field.
 */
public interface ActivityResultListener {
    /** Handles the result from an Activity. */
    void onActivityResult(ActivityResult result);
}
