// MainActivity's splash end: fills the bar and removes the overlay.
package com.landavel.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Stores its views as plain objects and casts them in run, so bar must be a ProgressBar, root a
 * ViewGroup and overlay a View.
 */
public final class SplashEnd implements Runnable {
    private final Object bar;
    private final Object overlay;
    private final Object root;
    private final int kind;

    public SplashEnd(Object bar, Object overlay, Object root, int kind) {
        this.bar = bar;
        this.overlay = overlay;
        this.root = root;
        this.kind = kind;
    }

    /**
     * setProgress(100) fills the bar only while its maximum is 100, the ProgressBar default; then
     * overlay is removed from root.
     */
    @Override
    public void run() {
        ((ProgressBar) bar).setProgress(100);
        ((ViewGroup) root).removeView((View) overlay);
    }
}
