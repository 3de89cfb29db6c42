// Stands in for Play services' ClientSettings.
package com.google.android.gms.common.internal;

public interface ClientSettings {
}
