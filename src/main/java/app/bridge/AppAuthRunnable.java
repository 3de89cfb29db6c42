package app.bridge;

import com.getcapacitor.PluginCall;
import com.landavel.app.AppAuth;

/** Runs one of two AppAuth actions for the given call, chosen by {@code action}. */
public final class AppAuthRunnable implements Runnable {
  public final int action;
  public final AppAuth auth;
  public final PluginCall call;

  public AppAuthRunnable(AppAuth auth, PluginCall call, int action) {
    this.action = action;
    this.auth = auth;
    this.call = call;
  }

  @Override
  public final void run() {
    // 0 runs sync. Any other value runs restore.
    switch (action) {
      case 0:
        auth.runSyncExpiry(call);
        break;
      default:
        auth.runRestoreSession(call);
        break;
    }
  }
}
