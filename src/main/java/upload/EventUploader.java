/*
 * Immutable holder for every dependency that uploading stored events uses. The constructor only
 * copies its nine arguments into public final fields, so the class itself has no behaviour.
 * Callers such as the factory in the tests can check each field by identity. A null or unready
 * dependency is not checked here, so it only surfaces when later code reads that field.
 */
package upload;

import android.content.Context;

import java.util.concurrent.Executor;

import backend.BackendRegistry;
import core.EventStore;
import core.DropStats;
import sync.SyncGuard;
import time.Clock;

/**
 * Holds what uploading stored events needs.
 */
public final class EventUploader {
    public final Context context;
    public final BackendRegistry backendRegistry;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;
    public final Executor executor;
    public final SyncGuard guard;
    public final Clock wallClock;
    public final Clock uptimeClock;
    public final DropStats statsStore;

    public EventUploader(Context context, BackendRegistry backendRegistry, EventStore eventStore,
            WorkScheduler workScheduler, Executor executor, SyncGuard guard, Clock wallClock,
            Clock uptimeClock, DropStats statsStore) {
        this.context = context;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
        this.executor = executor;
        this.guard = guard;
        this.wallClock = wallClock;
        this.uptimeClock = uptimeClock;
        this.statsStore = statsStore;
    }
}
