/*
 * Maps a finished PendingTask to an untyped next result through apply.
 */
package tasks;

/**
 * Runs after a task and gives the next result.
 */
public interface TaskContinuation {
    Object apply(PendingTask task);
}
