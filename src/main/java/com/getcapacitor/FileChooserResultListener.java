/*
 * Turns a picker or video capture result into the Uri array WebView expects and answers the
 * chooser callback once. BridgeWebChromeClient creates it with kind 0 for the file picker and kind
 * 1 for video capture, and LauncherResultCallback forwards the activity result to it.
 */
package com.getcapacitor;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

public final class FileChooserResultListener implements ActivityResultListener {
    /**
     * 0 handles multi-file chooser results; any other value takes the single Uri from the result
     * intent.
     */
    public final int kind;
    public final ValueCallback callback;

    public FileChooserResultListener(ValueCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onActivityResult(final ActivityResult result) {
        switch (kind) {
            case 0: {
                ValueCallback<Uri[]> callback = (ValueCallback<Uri[]>) this.callback;
                {
                    final Uri[] uris;
                    Intent data = result.getData();
                    int resultCode = result.getResultCode();
                    // Clip data is read only on RESULT_OK; otherwise parseResult decides the
                    // value.
                    if (resultCode == android.app.Activity.RESULT_OK && data.getClipData() != null) {
                        // Multiple selected files arrive as clip data
                        final int numFiles = data.getClipData().getItemCount();
                        // Three selected files give a clip count of three and a three-element
                        // array in clip order.
                        uris = new Uri[numFiles];
                        for (int i = 0; i < numFiles; i++) {
                            uris[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    }
                    else {
                        // This also covers the single-file and cancelled cases.
                        uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                    }
                    // A null array completes the chooser as cancelled.
                    callback.onReceiveValue(uris);
                    return;
                }

            }
            default: {
                // Video capture returns the recording's content URI as the intent's data, which
                // becomes the single array entry.
                ValueCallback<Uri[]> callback = (ValueCallback<Uri[]>) this.callback;
                {
                    // Non-OK results pass null instead of a Uri array.
                    callback.onReceiveValue(
                                    result.getResultCode() == android.app.Activity.RESULT_OK
                                                    ? new Uri[] {result.getData().getData()}
                                                    : null);
                    return;
                }

            }
        }
    }
}
