// Stands in for androidx.biometric.BiometricPrompt.AuthenticationResult.
package androidx.biometric;

import auth.CryptoHolder;

public class w_2 {
    public final CryptoHolder a;

    public w_2(CryptoHolder crypto) {
        this.a = crypto;
    }
}
