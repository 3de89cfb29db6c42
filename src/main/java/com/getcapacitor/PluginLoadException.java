/*
 * Checked exception thrown when the plugin list or a plugin instance cannot be built, with or
 * without the underlying cause.
 */
package com.getcapacitor;

/** A plugin could not be loaded or created. */
public class PluginLoadException extends Exception {
    public PluginLoadException(String message) {
        super(message);
    }

    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
