/*
 * Adapts one WorkScheduler to Provider. Every get returns the same instance the constructor
 * received, typed as Object.
 */
package scheduling;

import inject.Provider;
import upload.WorkScheduler;

/**
 * Supplies one fixed WorkScheduler.
 */
public final class WorkSchedulerProvider implements Provider {
    private final WorkScheduler scheduler;

    public WorkSchedulerProvider(WorkScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public Object get() {
        return scheduler;
    }
}
