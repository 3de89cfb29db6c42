/*
 * WebView subclass with the two-argument constructor that layout inflation uses. bridge stays null
 * until setBridge is called.
 */
package com.getcapacitor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The bridge's WebView, inflated from bridge_layout_main. */
public class CapacitorWebView extends WebView {
    public Bridge bridge;

    public CapacitorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }
}
