// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi).
// Its client never connects here (no Play services), so there is never a fix to report.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
    }
}
