package app.bridge;

import com.landavel.app.AppNotifications;

import com.getcapacitor.b0_2;

// Forwards a boolean result to one of several AppNotifications handlers, chosen by action.
public final class NotificationDispatcher implements ResultListener {

    public final int action;
    public final AppNotifications notifications;
    public final b0_2 call;

    public NotificationDispatcher(AppNotifications notifications, b0_2 call, int action) {
        this.action = action;
        this.notifications = notifications;
        this.call = call;
    }

    /**
     * The result is passed on unchanged; the action given at construction alone picks which
     * handler receives it.
     */
    @Override
    public final void onResult(boolean granted) {
        int action = this.action;
        b0_2 call = this.call;
        AppNotifications notifications = this.notifications;
        // Only 0 to 3 map to their own handler; any other action, negative ones included, goes to
        // runDetach.
        switch (action) {
            case 0:
                AppNotifications.runSetEnabled(notifications, call, granted);
                break;
            case 1:
                AppNotifications.runSetCategoriesResult(notifications, call, granted);
                break;
            case 2:
                AppNotifications.runFinishPermission(notifications, call, granted);
                break;
            case 3:
                AppNotifications.runSync(notifications, call, granted);
                break;
            default:
                AppNotifications.runDetach(notifications, call, granted);
                break;
        }
    }
}
