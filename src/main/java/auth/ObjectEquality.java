package auth;

import androidx.biometric.BiometricPrompt;

/** Biometric prompt callbacks; every one does nothing unless overridden. */
public abstract class ObjectEquality {
    public void onAuthenticationError(CharSequence errString) {
    }

    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    }

    public void onAuthenticationFailed() {
    }
}
