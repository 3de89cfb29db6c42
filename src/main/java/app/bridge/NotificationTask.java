package app.bridge;

import com.landavel.app.AppNotifications;

import com.getcapacitor.b0_2;

// Runs one of two AppNotifications handlers, chosen by action.
public final class NotificationTask implements Runnable {

    public final int action;
    public final AppNotifications notifications;
    public final b0_2 call;

    public NotificationTask(AppNotifications notifications, b0_2 call, int action) {
        this.action = action;
        this.notifications = notifications;
        this.call = call;
    }

    @Override public final void run() {
        int action = this.action;
        b0_2 call = this.call;
        AppNotifications notifications = this.notifications;
        // Only action 0 opens settings; every other value, not just 1, runs
        // runSetEnabledPermission.
        switch (action) {
            case 0:
                AppNotifications.runOpenSettings(notifications, call);
                break;
            default:
                AppNotifications.runSetEnabledPermission(notifications, call);
                break;
        }
    }
}
