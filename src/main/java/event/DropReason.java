/*
 * The constant names are the reason values in SqlEventStore's drops table.
 */
package event;

/**
 * Why events were dropped; stored by name.
 */
public enum DropReason {
    INVALID_PAYLOD
}
