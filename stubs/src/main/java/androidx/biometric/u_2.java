// Stands in for androidx.biometric BiometricManager's default injector: holds the context.
package androidx.biometric;

import android.content.Context;

public class u_2 {
    public final Context a;

    public u_2(Context context, int unused) {
        this.a = context;
    }
}
