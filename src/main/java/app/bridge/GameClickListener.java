/*
 * Click listener that passes its stored text to handleNavigation on the activity held by its
 * StateUpdater owner.
 */
package app.bridge;

import android.view.View;

public final class GameClickListener implements View.OnClickListener {
    /**
     * Chooses a switch branch, but case 0 and the default make the same handleNavigation call, so
     * every value behaves alike.
     */
    public final int kind;
    public final StateUpdater owner;
    public final String text;

    @Override
    public final void onClick(View view) {
        int currentKind = this.kind;
        String str = this.text;
        StateUpdater menuHandler = this.owner;
        switch (currentKind) {
            case 0:
                menuHandler.getClass();
                menuHandler.activity.handleNavigation(str);
                return;
            default:
                menuHandler.getClass();
                menuHandler.activity.handleNavigation(str);
                return;
        }
    }

    public GameClickListener(StateUpdater menuHandler, String str, int kind) {
        this.kind = kind;
        this.owner = menuHandler;
        this.text = str;
    }
}
