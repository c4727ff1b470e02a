package co.prisalor.app.event_tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.InstallReceiver;

/**
 * This class performs install event tracking for all third party trackers integrated in the app
 */
public class RingoInstallReceiver extends BroadcastReceiver {
  /**
   * Passes the same install broadcast to each tracker in turn; an exception from the first would
   * stop the second.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    new InstallReceiver().onReceive(context, intent);   // GAds install tracking
    new AppsFlyerLib().onReceive(context, intent);      // AppsFlyer install tracking
  }
}
