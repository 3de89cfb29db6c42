// Stands in for androidx.biometric's CryptoObjectUtils (wrapping crypto primitives for the prompt).
package androidx.biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.security.identity.IdentityCredential;

import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public final class f0_2 {
    private f0_2() {
    }

    public static BiometricPrompt.CryptoObject a(Signature signature) {
        return new BiometricPrompt.CryptoObject(signature);
    }

    public static BiometricPrompt.CryptoObject b(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static BiometricPrompt.CryptoObject c(Mac mac) {
        return new BiometricPrompt.CryptoObject(mac);
    }

    @SuppressWarnings("deprecation")
    public static BiometricPrompt.CryptoObject d(IdentityCredential credential) {
        return new BiometricPrompt.CryptoObject(credential);
    }
}
