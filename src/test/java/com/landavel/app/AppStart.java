package com.landavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start example: launches MainActivity under Robolectric (the host's stand-ins come from
 * host.HostApplication, set in robolectric.properties) and prints what the screen holds.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Page p = Page.start();
        MainActivity a = p.activity;
        System.out.println("MainActivity running: " + a.getClass().getName());
        System.out.println("Page loaded:   " + shadowOf(p.webView()).getLastLoadedUrl());
        System.out.println("Plugins:       " + String.join(", ", a.bridge.v.keySet()));
        ViewGroup root = a.findViewById(android.R.id.content);
        ProgressBar bar = (ProgressBar) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        System.out.println("Splash:        " + (root.getChildCount() == 2 ? "shown" : "absent") + ", progress " + bar.getProgress() + "/" + bar.getMax());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520));
        System.out.println("After 520 ms:  progress " + bar.getProgress() + "/" + bar.getMax() + ", splash "
                + (root.getChildCount() == 1 ? "removed" : "still shown") + ", screen shows " + root.getChildAt(0).getClass().getSimpleName());
    }
}
