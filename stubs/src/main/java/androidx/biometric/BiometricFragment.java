// Stands in for androidx.biometric.BiometricFragment and the biometric sensor: the run answers it.
package androidx.biometric;

import auth.CryptoHolder;

public class BiometricFragment {
    static final String TAG = "androidx.biometric.BiometricFragment";
    static BiometricFragment current;
    private final BiometricPrompt prompt;
    private final CryptoHolder crypto;

    BiometricFragment(BiometricPrompt prompt, BiometricPrompt.PromptInfo.Builder info, CryptoHolder crypto) {
        this.prompt = prompt;
        this.crypto = crypto;
    }

    /** The prompt on screen, or null. */
    public static BiometricFragment showing() {
        return current;
    }

    /** Dismisses; a cancel from the client (3) sends no callback. */
    public void cancelAuthentication(int from) {
        prompt.mClientFragmentManager.remove(TAG);
        if (current == this) current = null;
    }

    /** The sensor accepts: dismiss, then the success callback on the prompt's executor. */
    public void succeed() {
        cancelAuthentication(3);
        prompt.executor.execute(() -> prompt.callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto)));
    }

    /** A rejected finger or face; the prompt stays. */
    public void fail() {
        prompt.executor.execute(prompt.callback::onAuthenticationFailed);
    }

    /**
     * The code is dropped because this stub's onAuthenticationError takes only the text, while
     * AndroidX passes the code as well.
     */
    public void error(int code, CharSequence text) {
        cancelAuthentication(3);
        prompt.executor.execute(() -> prompt.callback.onAuthenticationError(text));
    }
}
