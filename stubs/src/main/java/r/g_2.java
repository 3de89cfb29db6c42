// Stands in for androidx.core ContextCompat.getMainExecutor (API 28+ branch).
package r;

import android.content.Context;

import java.util.concurrent.Executor;

public final class g_2 {
    public static Executor a(Context context) {
        return context.getMainExecutor();
    }
}
