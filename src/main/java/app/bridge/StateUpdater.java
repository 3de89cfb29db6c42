/*
 * Applies a pushed state object to a GameActivity, choosing the target by kind. Kind 0 either
 * hides the side menu and shows the footer, or applies the theme and rebinds the menu. Any other
 * kind stores the prompt on the overlay view, hides the overlay when the prompt is not open, and
 * rerenders it.
 */
package app.bridge;

import android.view.View;

import com.landavel.app.GameActivity;

import org.json.JSONObject;

public final class StateUpdater {
  // 0: side menu state, otherwise: overlay prompt state
  public final int kind;
  public final GameActivity activity;
  public final void accept(JSONObject state) {
    switch (kind) {
      case 0 -> {
        JSONObject menu = state;
        if (activity.sideMenu == null || activity.isFinishing()) return;
        // active defaults to true, so only an explicit false hides the menu; it is still bound
        // first.
        if (!menu.optBoolean("active", true)) {
          activity.sideMenu.bind(menu);
          View sideMenu = activity.sideMenu;
          if (sideMenu != null) sideMenu.setVisibility(View.GONE);
          if (activity.footerLayout != null) activity.footerLayout.setVisibility(View.VISIBLE);
          activity.applyLayout(activity.isLandscape());
          return;
        }
        activity.applyTheme(menu.optString("theme", "ios26"), activity.isLandscape());
        // Layout is recomputed only when bind reports true.
        if (activity.sideMenu.bind(menu)) activity.applyLayout(activity.isLandscape());
      }
      default -> {
        JSONObject prompt = state;
        OverlayWebView overlayView = activity.overlayView;
        if (overlayView == null) return;
        overlayView.pendingState = prompt;
        if (prompt == null
            || !prompt.optBoolean("open")) {
          overlayView.setAlpha(0.0f);
          overlayView.bounds = null;
        }
        overlayView.renderPanel();
      }
    }
  }
  public StateUpdater(GameActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }
}
