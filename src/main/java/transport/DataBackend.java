package transport;

import events.EventRecord;

/**
 * A transport backend. Before an event is stored, the backend may add its own data to it.
 */
public interface DataBackend {
    /**
     * Returns the record to store: the event itself or a new record made from it.
     */
    EventRecord decorate(EventRecord event);
}
