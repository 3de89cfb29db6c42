/*
 * SqlEventStore implements this by adding each drop to a total kept per source and per reason.
 */
package core;

import upload.DropRecord;

/**
 * Counts the events that were dropped instead of sent.
 */
public interface DropStats {
    void recordDrop(DropRecord drop);
}
