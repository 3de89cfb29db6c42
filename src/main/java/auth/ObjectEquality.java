package auth;

import androidx.biometric.w_2;

/** Biometric prompt callbacks; every one does nothing unless overridden. */
public abstract class ObjectEquality {
    public void onAuthenticationError(CharSequence errString) {
    }

    public void onAuthenticationSucceeded(w_2 result) {
    }

    public void onAuthenticationFailed() {
    }
}
