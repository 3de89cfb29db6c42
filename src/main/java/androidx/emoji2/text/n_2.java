// MainActivity's splash end: fills the bar and removes the overlay.
package androidx.emoji2.text;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public final class n_2 implements Runnable {
    private final Object bar;
    private final Object overlay;
    private final Object root;
    private final int kind;

    public n_2(Object bar, Object overlay, Object root, int kind) {
        this.bar = bar;
        this.overlay = overlay;
        this.root = root;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((ProgressBar) bar).setProgress(100);
        ((ViewGroup) root).removeView((View) overlay);
    }
}
