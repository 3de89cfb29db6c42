// Stands in for Play services' GoogleApiClient: its ConnectionCallbacks and OnConnectionFailedListener.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
    // Stands in for GoogleApiClient.ConnectionCallbacks.
    public interface ConnectionCallbacks {
    }

    // Stands in for GoogleApiClient.OnConnectionFailedListener.
    public interface OnConnectionFailedListener {
    }
}
