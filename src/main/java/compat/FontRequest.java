/*
 * Holds the four values a font provider lookup needs. The constructor stores the references as
 * given, so the caller's certificate lists and byte arrays stay shared rather than copied.
 */
package compat;

import java.util.List;

/**
 * A request to a font provider: its authority and package, the query, and the accepted
 * certificate sets.
 */
public final class FontRequest {
    public final String providerAuthority;
    public final String providerPackage;
    public final String query;
    public final List<List<byte[]>> certificates;

    public FontRequest(String providerAuthority, String providerPackage, String query,
            List<List<byte[]>> certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
    }
}
