/*
 * Listener that copies each animation frame's value onto one ProgressBar.
 */
package app.bridge;

import android.animation.ValueAnimator;
import android.widget.ProgressBar;

import com.landavel.app.MainActivity;

// Pushes each animated value of a ValueAnimator into the given ProgressBar.
public final class ProgressUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final ProgressBar progressBar;

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        int zero = MainActivity.ZERO;
        // The cast unboxes an Integer, so the animator must produce int values, as ofInt does; a
        // Float value would throw ClassCastException.
        int value = (int) animator.getAnimatedValue();
        progressBar.setProgress(value);
    }

    public ProgressUpdater(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }
}
