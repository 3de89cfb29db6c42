/*
 * Attaches itself as the anchor's long-click and hover listener. A long click shows the popup at
 * once, and a hover move schedules it after the long-press timeout. Two static fields shared by
 * every instance track the one show waiting on a timer and the one popup on screen, so a new
 * tooltip cancels or dismisses the previous one. A hover exit calls hide, which undoes both.
 */
package compat;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltips below API 26: a long click, or hovering for a moment, shows the text in a popup under
 * the view.
 */
public final class TooltipPopup implements View.OnLongClickListener, View.OnHoverListener {
    /**
     * The instance whose delayed show is posted on its anchor. Change it only through
     * setPendingHandler, so the old callback is removed first.
     */
    public static TooltipPopup pendingHandler;
    public static TooltipPopup activeHandler;

    public final View anchor;
    private final CharSequence text;
    /**
     * One fixed Runnable per instance, so removeCallbacks can find the exact object that
     * postDelayed queued.
     */
    private final Runnable showTask = this::show;
    private PopupWindow popup;

    public TooltipPopup(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        // Replaces any long-click and hover listeners the anchor already had.
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    /**
     * Cancels the pending show, if any, and schedules p's instead.
     */
    public static void setPendingHandler(TooltipPopup p) {
        if (pendingHandler != null) {
            pendingHandler.anchor.removeCallbacks(pendingHandler.showTask);
        }
        pendingHandler = p;
        if (p != null) {
            p.anchor.postDelayed(p.showTask, ViewConfiguration.getLongPressTimeout());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Repeated moves over a view that is already pending or shown do nothing, so the timer is
        // not restarted on every move.
        if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE && activeHandler != this && pendingHandler != this) {
            setPendingHandler(this);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            hide();
        }
        return false;
    }

    private void show() {
        // This also dismisses this instance's own earlier popup when it shows a second time.
        if (activeHandler != null) {
            activeHandler.hide();
        }
        if (pendingHandler == this) {
            setPendingHandler(null);
        }
        TextView view = new TextView(anchor.getContext());
        view.setText(text);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        activeHandler = this;
    }

    public void hide() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
        if (activeHandler == this) {
            activeHandler = null;
        }
        if (pendingHandler == this) {
            setPendingHandler(null);
        }
    }
}
