/*
 * Answers the page's file inputs by launching the system picker or the camera, then hands the
 * chosen URIs back to WebView. Two launchers are registered up front, one for permission requests
 * and one for activities. Both deliver to LauncherResultCallback, which forwards to whichever
 * permissionListener or activityListener this client last stored. onShowFileChooser picks the
 * route, CameraPermissionListener resumes it after the permission prompt, and openCamera falls
 * back to pick when capture cannot start. Only one request of each type is tracked at a time,
 * because each new request overwrites the stored listener.
 */
package com.getcapacitor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import java.io.File;

import logging.LogUtil;

/** The bridge's chrome client: answers the page's file inputs with a picker or the camera. */
public class BridgeWebChromeClient extends WebChromeClient {
    private final androidx.activity.ComponentActivity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;
    /** Waits for the camera permission. */
    public PermissionListener permissionListener;
    /** Waits for the picker or camera result. */
    public ActivityResultListener activityListener;

    public BridgeWebChromeClient(Bridge bridge) {
        activity = bridge.getActivity();
        // With kind 0 the callback reads a permission map, and with kind 1 an activity result.
        // Both reach this client through the listener fields below.
        permissionLauncher = activity.registerForActivityResult(new LauncherResultCallback(this, 0));
        activityLauncher = activity.registerForActivityResult(new LauncherResultCallback(this, 1));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        boolean image = false;
        boolean video = false;
        for (String type : params.getAcceptTypes()) {
            image |= type.startsWith("image/");
            video |= type.startsWith("video/");
        }
        // The camera is used only when the input asks for capture and accepts images or video.
        // Every other input opens the picker.
        if (params.isCaptureEnabled() && (image || video)) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openCamera(callback, params, video);
            } else {
                // The listener keeps the callback and params so the chooser can continue once the
                // permission answer arrives.
                permissionListener = new CameraPermissionListener(this, callback, params, video);
                permissionLauncher.launch(new String[] {Manifest.permission.CAMERA});
            }
        } else {
            pick(callback, params);
        }
        // Returning true tells WebView that this client will answer the callback. Every path here
        // must therefore end in onReceiveValue, including denial and cancellation.
        return true;
    }

    /** Opens the camera for a photo or a video; falls back to the picker if that fails. */
    public void openCamera(ValueCallback callback, FileChooserParams params, boolean video) {
        try {
            Intent intent;
            if (video) {
                // Kind 1 reads the single URI that the video app returns in the result intent.
                activityListener = new FileChooserResultListener(callback, 1);
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
                // The photo goes to a new file in the cache dir, exposed through the package's
                // fileprovider authority, because the camera app writes to EXTRA_OUTPUT instead of
                // returning data.
                File file = File.createTempFile("capture", ".jpg", activity.getCacheDir());
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                // The listener is stored before launch so that the result can find it.
                activityListener = new SharedCallback(uri, 0, callback);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            activityLauncher.launch(intent);
        } catch (Exception e) {
            // Covers failure to create the file, build the URI or find a camera app. The same
            // callback then goes to the picker, so it is still answered.
            LogUtil.warn("Camera unavailable, opening the picker: " + e);
            pick(callback, params);
        }
    }

    private void pick(ValueCallback callback, FileChooserParams params) {
        // Kind 0 collects several URIs from clip data when the picker returns more than one.
        activityListener = new FileChooserResultListener(callback, 0);
        Intent intent = params.createIntent();
        // The extra asks the picker for several files only when the input allows them.
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activityLauncher.launch(intent);
    }
}
