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
public class p_2 extends WebChromeClient {
    private final androidx.activity.ComponentActivity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> activityLauncher;
    /** Waits for the camera permission. */
    public o_2 c;
    /** Waits for the picker or camera result. */
    public n_2 d;

    public p_2(d_2 bridge) {
        activity = bridge.getActivity();
        permissionLauncher = activity.registerForActivityResult(new k_2(this, 0));
        activityLauncher = activity.registerForActivityResult(new k_2(this, 1));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        boolean image = false;
        boolean video = false;
        for (String type : params.getAcceptTypes()) {
            image |= type.startsWith("image/");
            video |= type.startsWith("video/");
        }
        if (params.isCaptureEnabled() && (image || video)) {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                c(callback, params, video);
            } else {
                c = new e_2(this, callback, params, video);
                permissionLauncher.launch(new String[] {Manifest.permission.CAMERA});
            }
        } else {
            pick(callback, params);
        }
        return true;
    }

    /** Opens the camera for a photo or a video; falls back to the picker if that fails. */
    public void c(ValueCallback callback, FileChooserParams params, boolean video) {
        try {
            Intent intent;
            if (video) {
                d = new m_2(callback, 1);
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            } else {
                File file = File.createTempFile("capture", ".jpg", activity.getCacheDir());
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                d = new l_2(uri, 0, callback);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            activityLauncher.launch(intent);
        } catch (Exception e) {
            LogUtil.warn("Camera unavailable, opening the picker: " + e);
            pick(callback, params);
        }
    }

    private void pick(ValueCallback callback, FileChooserParams params) {
        d = new m_2(callback, 0);
        Intent intent = params.createIntent();
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activityLauncher.launch(intent);
    }
}
