// Stands in for androidx.biometric.BiometricPrompt; the prompt it shows is the run's r_2.
package androidx.biometric;

import android.app.Activity;

import androidx.fragment.app.l0_2;

import auth.CryptoHolder;
import auth.ObjectEquality;

import java.util.concurrent.Executor;

public class y_2 {
    public final l0_2 a = new l0_2();
    final Activity activity;
    final Executor executor;
    final ObjectEquality callback;

    public y_2(Activity activity, Executor executor, ObjectEquality callback) {
        this.activity = activity;
        this.executor = executor;
        this.callback = callback;
    }

    /** authenticate(info, crypto): shows the prompt as the BiometricFragment. */
    public void a(x_2 info, CryptoHolder crypto) {
        r_2 fragment = new r_2(this, info, crypto);
        a.add(r_2.TAG, fragment);
        r_2.current = fragment;
    }
}
