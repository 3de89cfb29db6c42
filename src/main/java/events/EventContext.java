/*
 * SqlEventStore.persist writes backendName into the NOT NULL backend_name column, so a null name
 * makes the insert throw.
 */
package events;

/**
 * Where an event goes: the name of the transport backend that carries it.
 */
public final class EventContext {
    public final String backendName;

    public EventContext(String backendName) {
        this.backendName = backendName;
    }
}
