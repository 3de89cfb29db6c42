package tasks;

/**
 * A task whose result is still to come.
 */
public final class PendingTask {
}
