// Stands in for Play services' Api: its ApiOptions and Client.
package com.google.android.gms.common.api;

public final class Api {
    // Stands in for Api.ApiOptions.
    public interface ApiOptions {
    }

    // Stands in for Api.Client.
    public interface Client {
    }
}
