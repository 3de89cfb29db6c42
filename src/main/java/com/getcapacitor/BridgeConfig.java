package com.getcapacitor;

/** Bridge configuration. */
public class BridgeConfig {
    /** Start URL of the web app, served from assets/public. */
    public String startUrl = "https://localhost/";
}
