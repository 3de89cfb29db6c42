/*
 * Layout-change listener that either posts a text refit to a StatsBarView or caps a breadcrumb
 * TextView's width. Kind chooses the branch, and target must be the matching view type or the cast
 * throws.
 */
package app.bridge;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class LayoutRelay implements View.OnLayoutChangeListener {
    public final int kind;
    public final View target;

    public LayoutRelay(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (kind) {
            case 0 -> {
                // 寬度改變時重新調整字級。
                StatsBarView statsBar = (StatsBarView) target;
                int width = right - left, ow = oldRight - oldLeft;
                // Only width changes count; height-only changes are ignored. The refit is posted
                // so it runs after the current layout pass. Kind 7 refits the free text sizes.
                if (width != ow) statsBar.post(new DispatchTask(statsBar, 7));
            }
            case 1 -> {
                StatsBarView statsBar = (StatsBarView) target;
                int width = right - left, ow = oldRight - oldLeft;
                // Kind 9 falls to DispatchTask's default branch, which refits the stat text sizes.
                if (width != ow) statsBar.post(new DispatchTask(statsBar, 9));
            }
            default -> {
                // 以 tag 中的上限與容器寬度的較小者作為文字寬度。
                TextView breadcrumb = (TextView) target;
                // The tag is read from the view whose layout changed, not from the breadcrumb.
                // Without an Integer tag nothing is adjusted.
                Object wObj = v.getTag();
                if (wObj instanceof Integer) {
                    int maxWidth = Math.min((Integer) wObj, right - left);
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) breadcrumb.getLayoutParams();
                    // Example: a tag of 300 on a 240px-wide view gives 240. Skipping an equal
                    // width avoids requesting layout again from inside every layout callback.
                    if (maxWidth > 0 && lp.width != maxWidth) {
                        lp.width = maxWidth;
                        breadcrumb.setLayoutParams(lp);
                    }
                }
            }
        }
    }
}
