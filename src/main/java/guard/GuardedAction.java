/*
 * SyncGuard.runCritical returns the result of perform, and an exception from perform rolls back in
 * SqlEventStore.
 */
package guard;

/**
 * Work run inside a SyncGuard's critical section.
 */
public interface GuardedAction {
    Object perform();
}
