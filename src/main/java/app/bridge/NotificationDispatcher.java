/*
 * Routes a boolean outcome delivered to onResult to one AppNotifications handler, passing the
 * stored PluginCall along with it. The action code fixed at construction picks the handler, so a
 * given instance always targets the same method.
 */
package app.bridge;

import com.landavel.app.AppNotifications;

import com.getcapacitor.PluginCall;

// Forwards a boolean result to one of several AppNotifications handlers, chosen by action.
public final class NotificationDispatcher implements ResultListener {

    public final int action;
    public final AppNotifications notifications;
    public final PluginCall call;

    public NotificationDispatcher(AppNotifications notifications, PluginCall call, int action) {
        this.action = action;
        this.notifications = notifications;
        this.call = call;
    }

    @Override
    public final void onResult(boolean granted) {
        int action = this.action;
        PluginCall call = this.call;
        AppNotifications notifications = this.notifications;
        // Codes 0 to 3 each map to their own handler; any other value, negative ones included,
        // falls to runDetach rather than failing.
        switch (action) {
            case 0:
                notifications.runSetEnabled(call, granted);
                break;
            case 1:
                notifications.runSetCategoriesResult(call, granted);
                break;
            case 2:
                notifications.runFinishPermission(call, granted);
                break;
            case 3:
                notifications.runSync(call, granted);
                break;
            default:
                notifications.runDetach(call, granted);
                break;
        }
    }
}
