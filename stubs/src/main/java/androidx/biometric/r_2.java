// Stands in for androidx.biometric.BiometricFragment and the biometric sensor: the run answers it.
package androidx.biometric;

import auth.CryptoHolder;

public class r_2 {
    static final String TAG = "androidx.biometric.BiometricFragment";
    static r_2 current;
    private final y_2 prompt;
    private final CryptoHolder crypto;

    r_2(y_2 prompt, x_2 info, CryptoHolder crypto) {
        this.prompt = prompt;
        this.crypto = crypto;
    }

    /** The prompt on screen, or null. */
    public static r_2 showing() {
        return current;
    }

    /** cancelAuthentication(from): dismisses; a cancel from the client (3) sends no callback. */
    public void M(int from) {
        prompt.a.remove(TAG);
        if (current == this) current = null;
    }

    /** The sensor accepts: dismiss, then the success callback on the prompt's executor. */
    public void succeed() {
        M(3);
        prompt.executor.execute(() -> prompt.callback.onAuthenticationSucceeded(new w_2(crypto)));
    }

    /** A rejected finger or face; the prompt stays. */
    public void fail() {
        prompt.executor.execute(prompt.callback::onAuthenticationFailed);
    }

    public void error(int code, CharSequence text) {
        M(3);
        prompt.executor.execute(() -> prompt.callback.onAuthenticationError(text));
    }
}
