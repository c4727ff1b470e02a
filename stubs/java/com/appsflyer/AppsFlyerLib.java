// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), an install-attribution service: the
// install broadcast and every tracking call are accepted and dropped.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppsFlyerLib extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void setAppsFlyerKey(String key) {
    }

    public static void sendTracking(Context context) {
    }

    public static void setAppUserId(String id) {
    }

    public static void setUserEmails(String... emails) {
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
    }
}
