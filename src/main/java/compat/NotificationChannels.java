/*
 * A no-op static hook; the private constructor keeps the class from being instantiated.
 */
package compat;

/** Marker the channel code calls before creating a channel; channels need nothing prepared. */
public final class NotificationChannels {
    private NotificationChannels() {}

    public static void ensure() {
    }
}
