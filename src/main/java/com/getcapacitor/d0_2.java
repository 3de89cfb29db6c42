package com.getcapacitor;

/** A plugin could not be loaded or created. */
public class d0_2 extends Exception {
    public d0_2(String message) {
        super(message);
    }

    public d0_2(String message, Throwable cause) {
        super(message, cause);
    }
}
