// Stands in for androidx.biometric's API 30 key-spec helper.
package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

public final class c_2 {
    public static void j(KeyGenParameterSpec.Builder builder) {
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
