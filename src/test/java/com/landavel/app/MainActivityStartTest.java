/*
 * Robolectric tests that start MainActivity and check what startup leaves behind: the bridge with
 * its plugins in order, the web view wired to it, the first page served by the web view client,
 * the startup logs, and the splash overlay that covers the content until its animation ends. The
 * first test drives a full startup through Page with Probe as an extra plugin. The second builds
 * the activity directly and only creates it.
 */
package com.landavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.getcapacitor.CapacitorWebView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void startBuildsBridgeRegistersPluginsAndLoadsStartPage() throws Exception {
        Page p = Page.start(Probe.class);
        assertNotNull(p.activity.bridge);
        // Plugin keys come out in registration order, so the built-in plugins must come before
        // Probe, which Page adds to extraPluginClasses before setup runs.
        assertEquals(List.of("GameLauncher", "AppAuth", "NativeBiometricAuth", "AppUpdater", "AppNotifications", "Probe"),
                new ArrayList<>(p.activity.bridge.plugins.keySet()));
        CapacitorWebView webView = p.activity.findViewById(R.id.webview);
        assertSame(p.activity.bridge, webView.bridge);
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("androidBridge"));
        // Asking the client to intercept the start URL returns the page the app serves itself. Its
        // HTML must call into the androidBridge interface, or page messages would never reach the
        // bridge that Page.post talks to.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, "https://localhost/");
        assertEquals("text/html", page.getMimeType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        page.getData().transferTo(body);
        assertTrue(body.toString("UTF-8").contains("androidBridge.postMessage"));
        List<String> logs = new ArrayList<>();
        // Both lines are logged under the Capacitor tag. "App resumed" appears because setup
        // drives the activity all the way through resume.
        ShadowLog.getLogsForTag("Capacitor").forEach(l -> logs.add(l.msg));
        assertTrue(logs.contains("Starting BridgeActivity"));
        assertTrue(logs.contains("App resumed"));
    }

    @Test
    public void splashShowsProgressThenGoesAfterAnimation() {
        // Only create runs here, so the splash overlay is still attached when the children are
        // counted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        ViewGroup root = c.get().findViewById(android.R.id.content);
        // Child 0 is the app content and child 1 is the splash frame, whose first child is the
        // progress bar.
        assertEquals(2, root.getChildCount());
        ProgressBar bar = (ProgressBar) ((FrameLayout) root.getChildAt(1)).getChildAt(0);
        assertEquals(100, bar.getMax());
        // Idling 520 ms on the main looper's fake clock runs the delayed tasks that end the
        // animation and detach the splash, which leaves one child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
        assertEquals(1, root.getChildCount());
    }
}
