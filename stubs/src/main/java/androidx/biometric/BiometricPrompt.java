// Stands in for androidx.biometric.BiometricPrompt; the prompt it shows is the run's BiometricFragment.
package androidx.biometric;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import auth.CryptoHolder;

import java.util.concurrent.Executor;

public class BiometricPrompt {
    public final FragmentManager mClientFragmentManager = new FragmentManager();
    final Activity activity;
    final Executor executor;
    final AuthenticationCallback callback;

    public BiometricPrompt(Activity activity, Executor executor, AuthenticationCallback callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /** Shows the prompt as the BiometricFragment. */
    public void authenticate(PromptInfo.Builder info, CryptoHolder crypto) {
        BiometricFragment fragment = new BiometricFragment(this, info, crypto);
        mClientFragmentManager.add(BiometricFragment.TAG, fragment);
        BiometricFragment.current = fragment;
    }

    // Stands in for BiometricPrompt.AuthenticationCallback: every callback does nothing unless overridden.
    public abstract static class AuthenticationCallback {
        /**
         * Takes only the message, while AndroidX's callback gets the error code before it.
         */
        public void onAuthenticationError(CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    // Stands in for BiometricPrompt.AuthenticationResult.
    public static class AuthenticationResult {
        public final CryptoHolder mCryptoObject;

        public AuthenticationResult(CryptoHolder crypto) {
            this.mCryptoObject = crypto;
        }
    }

    public static class PromptInfo {
        // Stands in for BiometricPrompt.PromptInfo.Builder (and the PromptInfo it builds).
        public static class Builder {
            public CharSequence mTitle;
            public CharSequence mSubtitle;
            public CharSequence mNegativeButtonText;
            public int mAllowedAuthenticators;

            /** Title and negative button text are required. */
            public Builder build() {
                if (mTitle == null || mTitle.length() == 0) throw new IllegalArgumentException("Title must be set and non-empty.");
                // Negative text is demanded whatever mAllowedAuthenticators holds; AndroidX
                // demands it only without device credentials and rejects it when they are allowed.
                if (mNegativeButtonText == null || mNegativeButtonText.length() == 0) throw new IllegalArgumentException("Negative text must be set and non-empty.");
                return this;
            }
        }
    }
}
