/*
 * Tests how the page's WebChromeClient answers file chooser requests. A plain request opens a
 * picker and passes back the picked Uri, or null on cancel. A capture request asks for CAMERA and
 * answers null when denied; with the grant it launches the camera and returns the output Uri on
 * success. Robolectric has no WebView provider, so WebViewResults supplies parseResult and Params
 * is a minimal FileChooserParams. Every answer goes to one callback that appends to a list, and
 * the order of the four entries is checked at the end.
 */
package com.landavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileChooserTest.WebViewResults.class)
public class FileChooserTest {
    /** The system WebView's result parser (Robolectric has no WebView provider). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class WebViewResults {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with a data Uri yields a one-element array; cancel, null data or no
            // Uri all give null, which is how a cancelled pick reaches the page.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    /**
     * Fixed to MODE_OPEN with a single accept type; capture decides whether the client takes the
     * camera path, and createIntent supplies the GET_CONTENT picker for the plain path.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        boolean capture;
        String type;

        Params(boolean capture, String type) { this.capture = capture; this.type = type; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {type}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(type); }
    }

    @Test
    public void pickerAndCameraAnswerThePage() {
        Page p = Page.start();
        ShadowActivity shadow = shadowOf(p.activity);
        WebChromeClient chrome = shadowOf(p.webView()).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        // Each answer, including null, is appended in order, so got.get(i) is the i-th answer the
        // page received.
        ValueCallback<Uri[]> cb = got::add;
        Uri picked = Uri.parse("content://docs/1");

        chrome.onShowFileChooser(p.webView(), cb, new Params(false, "*/*"));
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        chrome.onShowFileChooser(p.webView(), cb, new Params(false, "*/*"));
        // A second pick is cancelled with no data, giving the null checked as got.get(1).
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        chrome.onShowFileChooser(p.webView(), cb, new Params(true, "image/*"));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        p.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        shadowOf(p.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(p.webView(), cb, new Params(true, "image/*"));
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result comes back with null data, so the parseResult shadow would give null.
        // The expected answer is the Uri the client put in EXTRA_OUTPUT.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadow.receiveResult(camera, Activity.RESULT_OK, null);

        assertEquals(4, got.size());
        assertArrayEquals(new Uri[] {picked}, got.get(0));
        assertNull(got.get(1));
        assertNull(got.get(2));
        assertArrayEquals(new Uri[] {photo}, got.get(3));
    }
}
