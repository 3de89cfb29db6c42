/*
 * SqlEventStore implements this with a SQLite transaction that commits only when perform returns
 * normally.
 */
package sync;

import guard.GuardedAction;

/**
 * Runs an action as one critical section: it takes effect as a whole or not at all.
 */
public interface SyncGuard {
    Object runCritical(GuardedAction action);
}
