/*
 * Groups one row's root layout with its icon image and text label. All three are set once in the
 * constructor and never reassigned.
 */
package app.bridge;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RowViews {
    public final LinearLayout root;
    public final ImageView icon;
    public final TextView label;

    public RowViews(LinearLayout linearLayout, ImageView imageView, TextView textView) {
        this.root = linearLayout;
        this.icon = imageView;
        this.label = textView;
    }
}
