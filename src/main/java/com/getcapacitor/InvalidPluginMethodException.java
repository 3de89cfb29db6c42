/*
 * Checked exception carrying only a message. DeferredTask's plugin case logs it without
 * rethrowing.
 */
package com.getcapacitor;

/** The page named a method the plugin does not offer. */
public class InvalidPluginMethodException extends Exception {
    public InvalidPluginMethodException(String message) {
        super(message);
    }
}
