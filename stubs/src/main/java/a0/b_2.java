// Stands in for androidx.biometric's API 24 key-spec helper.
package a0;

import android.security.keystore.KeyGenParameterSpec;

public final class b_2 {
    public static void v(KeyGenParameterSpec.Builder builder) {
        builder.setInvalidatedByBiometricEnrollment(true);
    }
}
