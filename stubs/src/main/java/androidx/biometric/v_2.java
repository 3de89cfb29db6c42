// Stands in for androidx.biometric.BiometricManager: asks the framework BiometricManager.
package androidx.biometric;

import android.hardware.biometrics.BiometricManager;

public class v_2 {
    private final u_2 injector;

    public v_2(u_2 injector) {
        this.injector = injector;
    }

    /** canAuthenticate(authenticators): 0 when usable, 12 (no hardware) without the service. */
    public int a(int authenticators) {
        BiometricManager manager = injector.a.getSystemService(BiometricManager.class);
        return manager == null ? 12 : manager.canAuthenticate(authenticators);
    }
}
