package com.getcapacitor;

/** Bridge configuration. */
public class r_2 {
    /** Start URL of the web app, served from assets/public. */
    public String a = "https://localhost/";
}
