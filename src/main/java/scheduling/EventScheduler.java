/*
 * Bundles the backend registry, guard, event store and work scheduler in final fields, stored as
 * given. It has no logic of its own beyond a shared java.util.logging Logger named after the
 * class.
 */
package scheduling;

import java.util.logging.Logger;

import backend.BackendRegistry;
import core.EventStore;
import sync.SyncGuard;
import upload.WorkScheduler;

/**
 * What scheduling an event needs: the backends, the guard, the store and the upload scheduler.
 */
public final class EventScheduler {
    public static final Logger logger = Logger.getLogger(EventScheduler.class.getName());

    public final BackendRegistry backendRegistry;
    public final SyncGuard guard;
    public final EventStore eventStore;
    public final WorkScheduler workScheduler;

    public EventScheduler(BackendRegistry backendRegistry, SyncGuard guard, EventStore eventStore,
            WorkScheduler workScheduler) {
        this.backendRegistry = backendRegistry;
        this.guard = guard;
        this.eventStore = eventStore;
        this.workScheduler = workScheduler;
    }
}
