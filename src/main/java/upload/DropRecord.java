/*
 * Immutable tally of how many events one source dropped for one reason. The constructor sets every
 * field once.
 */
package upload;

import event.DropReason;

/**
 * A number of events from one source dropped for one reason.
 */
public final class DropRecord {
    public final String source;
    public final DropReason reason;
    public final long count;

    public DropRecord(String source, DropReason reason, long count) {
        this.source = source;
        this.reason = reason;
        this.count = count;
    }
}
