/*
 * Wraps one GameLauncher step so it can be handed to an executor or posted to a thread. The plugin
 * call and observed key are passed through unchanged.
 */
package app.bridge;

import com.landavel.app.GameLauncher;

/** 執行 {@link GameLauncher} 的兩種啟動步驟之一：背景驗證（0）或在主執行緒開啟遊戲畫面（1）。 */
public final class LauncherTask implements Runnable {
    public final int kind;
    public final GameLauncher launcher;
    public final com.getcapacitor.PluginCall call;
    public final String observedKey;

    /**
     * Argument order alone picks the step. Call before key gives kind 0 (verifyAndLaunch), key
     * before call gives kind 1, so swapping the arguments silently changes what runs.
     */
    public LauncherTask(GameLauncher launcher, com.getcapacitor.PluginCall call, String observedKey) {
        this.kind = 0;
        this.launcher = launcher;
        this.call = call;
        this.observedKey = observedKey;
    }

    public LauncherTask(GameLauncher launcher, String observedKey, com.getcapacitor.PluginCall call) {
        this.kind = 1;
        this.launcher = launcher;
        this.observedKey = observedKey;
        this.call = call;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> launcher.verifyAndLaunch(call, observedKey);
            // Any kind other than 0 opens the game screen.
            default -> launcher.startGameActivity(observedKey, call);
        }
    }
}
