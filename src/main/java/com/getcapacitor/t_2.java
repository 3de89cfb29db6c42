package com.getcapacitor;

/** The page named a method the plugin does not offer. */
public class t_2 extends Exception {
    public t_2(String message) {
        super(message);
    }
}
