// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesNotAvailableException).
package com.google.android.gms.common;

/**
 * The error code survives only in the message, while the library also exposes it as a field.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Play services not available: " + errorCode);
    }
}
