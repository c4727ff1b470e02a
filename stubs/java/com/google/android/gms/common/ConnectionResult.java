// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the outcome of a
// connection to Play services.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public ConnectionResult(int errorCode) {
    }
}
