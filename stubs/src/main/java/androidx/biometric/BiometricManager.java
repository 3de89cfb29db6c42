// Stands in for androidx.biometric.BiometricManager: asks the framework BiometricManager.
package androidx.biometric;

import android.content.Context;

public class BiometricManager {
    private final DefaultInjector injector;

    public BiometricManager(DefaultInjector injector) {
        this.injector = injector;
    }

    /** 0 when usable, 12 (no hardware) without the service. */
    public int canAuthenticate(int authenticators) {
        // Looks the framework manager up on every call, where AndroidX fetches it once when built.
        android.hardware.biometrics.BiometricManager manager = injector.mContext.getSystemService(android.hardware.biometrics.BiometricManager.class);
        return manager == null ? 12 : manager.canAuthenticate(authenticators);
    }

    // Stands in for BiometricManager's default injector: holds the context.
    public static class DefaultInjector {
        public final Context mContext;

        public DefaultInjector(Context context, int unused) {
            this.mContext = context;
        }
    }
}
