// Stand-in for Google's AdWords conversion tracking (InstallReceiver), an ad service: the install
// broadcast is accepted and dropped.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
