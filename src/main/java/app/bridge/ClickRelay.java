/*
 * Adapts a Runnable to a view click listener. Every kind value, including unknown ones, runs the
 * same action, so kind changes nothing here.
 */
package app.bridge;

import android.view.View;

public final class ClickRelay implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public ClickRelay(GameActionRunnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0 -> action.run();
            case 1 -> action.run();
            case 2 -> action.run();
            default -> action.run();
        }
    }
}
