/*
 * Callback interface that receives the completed PendingTask as its only argument.
 */
package tasks;

/**
 * Told when a task completes.
 */
public interface CompletionListener {
    void onComplete(PendingTask task);
}
