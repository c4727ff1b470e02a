// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the only
// caller, location, has its own fallback, so it answers as a device without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
