// Stands in for androidx.biometric.BiometricPrompt.PromptInfo.Builder (and the PromptInfo it builds).
package androidx.biometric;

public class x_2 {
    public CharSequence a;
    public CharSequence b;
    public CharSequence d;
    public int g;

    /** build(): title and negative button text are required. */
    public x_2 a() {
        if (a == null || a.length() == 0) throw new IllegalArgumentException("Title must be set and non-empty.");
        if (d == null || d.length() == 0) throw new IllegalArgumentException("Negative text must be set and non-empty.");
        return this;
    }
}
