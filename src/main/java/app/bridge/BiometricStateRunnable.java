/*
 * Runs on the main thread once a biometric task finishes and calls resetBusy on the callback's
 * plugin.
 */
package app.bridge;

import com.landavel.app.NativeBiometricAuth;

public final class BiometricStateRunnable implements Runnable {
    public final int action;
    public final BiometricAuthCallback callback;

    public BiometricStateRunnable(BiometricAuthCallback callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Every action value, unknown ones included, reaches the same resetBusy call, so the
        // outcome code does not change the effect.
        switch (this.action) {
            case 0:
            case 1:
            case 2:
                NativeBiometricAuth.resetBusy(this.callback.plugin);
                break;
            default:
                NativeBiometricAuth.resetBusy(this.callback.plugin);
                break;
        }
    }
}
