// Stands in for androidx.activity.ComponentActivity: the activity base with its result registry.
package androidx.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import support.SupportDelegate;

public class ComponentActivity extends Activity implements SupportDelegate {
    private final Map<Integer, ActivityResultCallback> callbacks = new HashMap<>();
    /**
     * Request codes count up from 0x1000 here, while AndroidX's registry draws them at random.
     */
    private int nextCode = 0x1000;

    /** Registers a callback under a fresh request code; launching uses that code. */
    public <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultCallback<O> callback) {
        int code = nextCode++;
        callbacks.put(code, callback);
        return new ActivityResultLauncher<>(this, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onActivityResult(new ActivityResult(resultCode, data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            result.put(permissions[i], i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        callback.onActivityResult(result);
    }
}
