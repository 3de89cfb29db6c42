/*
 * Forwards tooltip text straight to View.setTooltipText, which the platform provides only from API
 * 26.
 */
package compat;

import android.view.View;

/**
 * Tooltips on API 26 and later, where View shows them itself.
 */
public final class TooltipApi26 {
    private TooltipApi26() {
    }

    public static void setTooltipText(View view, CharSequence text) {
        view.setTooltipText(text);
    }
}
