package core;

import events.EventContext;
import events.EventRecord;

/**
 * Keeps events until they are uploaded.
 */
public interface EventStore {
    /**
     * Stores the event for the context and returns its row id.
     */
    long persist(EventContext context, EventRecord event);
}
