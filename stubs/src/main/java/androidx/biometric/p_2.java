// Stands in for androidx.biometric's prompt executor below API 28: runs tasks on a Handler.
package androidx.biometric;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class p_2 implements Executor {
    private final Handler handler;

    public p_2(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable task) {
        if (!handler.post(task)) throw new RejectedExecutionException(handler + " is shutting down");
    }
}
