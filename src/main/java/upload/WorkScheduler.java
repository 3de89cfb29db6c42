/*
 * Callback that requests an upload for a context, given the attempt number.
 */
package upload;

import events.EventContext;

/**
 * Arranges an upload of the stored events of a context.
 */
public interface WorkScheduler {
    void schedule(EventContext context, int attempt);
}
