// Stand-in for MobileAppTracker (com.mobileapptracker.MobileAppTracker), an ad-attribution service:
// every measurement is accepted and dropped.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

/**
 * init stores none of its ids; getInstance gives null until init runs.
 */
public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker();
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setExistingUser(boolean existingUser) {
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTracking) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setUserEmail(String email) {
    }

    public void setUserId(String userId) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }

    public void measureAction(String eventName) {
    }
}
