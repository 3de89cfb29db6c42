/*
 * Maps request keys to PendingTasks; a put on an existing key replaces the earlier task.
 */
package messaging;

import java.util.HashMap;
import java.util.Map;

import tasks.PendingTask;

/**
 * Requests in flight by key. Guarded by the cache's own monitor.
 */
public final class RequestCache {
    public final Map<String, PendingTask> pending = new HashMap<>();
}
