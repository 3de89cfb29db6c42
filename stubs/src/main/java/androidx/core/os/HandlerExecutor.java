// Stands in for androidx.core.os.HandlerExecutor (the main-thread executor below API 28): runs tasks on a Handler.
package androidx.core.os;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable task) {
        // There is no null check here; AndroidX throws NullPointerException for a null task.
        if (!handler.post(task)) throw new RejectedExecutionException(handler + " is shutting down");
    }
}
