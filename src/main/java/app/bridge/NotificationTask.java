/*
 * Wraps a single AppNotifications step in a Runnable so it can be run later or posted elsewhere,
 * holding the PluginCall and an action code chosen at construction.
 */
package app.bridge;

import com.landavel.app.AppNotifications;

import com.getcapacitor.PluginCall;

// Runs one of two AppNotifications handlers, chosen by action.
public final class NotificationTask implements Runnable {

    public final int action;
    public final AppNotifications notifications;
    public final PluginCall call;

    public NotificationTask(AppNotifications notifications, PluginCall call, int action) {
        this.action = action;
        this.notifications = notifications;
        this.call = call;
    }

    @Override public final void run() {
        int action = this.action;
        PluginCall call = this.call;
        AppNotifications notifications = this.notifications;
        // Only code 0 opens settings; every other value, such as 1 or -1, runs
        // runSetEnabledPermission.
        switch (action) {
            case 0:
                notifications.runOpenSettings(call);
                break;
            default:
                notifications.runSetEnabledPermission(call);
                break;
        }
    }
}
