/*
 * persist stores name and payload as event_name and payload; the array is kept, not copied.
 */
package events;

/**
 * One event to send: its name and its payload bytes.
 */
public final class EventRecord {
    public final String name;
    public final byte[] payload;

    public EventRecord(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }
}
