// Stands in for Capacitor's App, the bridge's app state holder (active flag and status listener).
package com.getcapacitor;

public class App {
    /** App is active (resumed and not stopped). */
    public boolean isActive;
    /** Status listener, never set. */
    public Object statusChangeListener;
}
