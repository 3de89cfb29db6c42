/*
 * Prints what MainActivity's screen holds at two points: right after create, and after start
 * through visible. After create, the content root is expected to hold a splash overlay whose first
 * child is a progress bar. After visible, the web view has loaded a page and the splash is
 * expected to be gone. Nothing is asserted; the output is only printed.
 */
package com.landavel.app;

import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example: launches MainActivity under Robolectric, which plays the device (lifecycle,
 * drawing frames; host.HostApplication installs the host stand-ins), and prints what the screen
 * holds. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity a = launch.get();
        ViewGroup root = a.findViewById(android.R.id.content);
        // The overlay is taken to be the last child of the content root and the bar its first
        // child, so a different layout makes this cast fail.
        ProgressBar bar = (ProgressBar) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        System.out.println("MainActivity created: splash overlay " + (root.getChildCount() == 2 ? "shown" : "absent")
                + ", progress bar " + bar.getProgress() + "/" + bar.getMax());
        launch.start().postCreate(null).resume().visible();
        System.out.println("Page loaded:   " + shadowOf(a.bridge.webView).getLastLoadedUrl() + " (" + a.bridge.webView.getClass().getSimpleName() + ")");
        System.out.println("Plugins:       " + String.join(", ", a.bridge.plugins.keySet()));
        System.out.println("After the 520 ms animation: splash "
                + (root.getChildCount() == 1 ? "removed" : "still shown") + ", screen holds "
                + ((ViewGroup) root.getChildAt(0)).getChildAt(0).getClass().getSimpleName());
    }
}
