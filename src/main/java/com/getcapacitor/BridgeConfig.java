package com.getcapacitor;

/** Bridge configuration. */
public class BridgeConfig {
    /** Start URL of the web app, served from assets/public. */
    public String a = "https://localhost/";
}
