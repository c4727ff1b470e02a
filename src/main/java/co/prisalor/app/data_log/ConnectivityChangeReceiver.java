/*
 * Tracks data usage per connection session. On each connectivity broadcast it reads the device's
 * total received and sent byte counters. When the active connection type differs from the one
 * saved in the data_usage_logs store, it reports the bytes and time spent on the previous type as
 * a connectivity_log analytics event. It then saves the new type and the current counters as the
 * start of the next session. The saved type, byte totals and start time persist in the store
 * between broadcasts and are the only state linking one call to the next.
 */
package co.prisalor.app.data_log;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.kvstore.BasicKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.AppReadyCallback;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
  private static final String LOG_TAG =  ConnectivityChangeReceiver.class.getSimpleName();
  /**
   * Store name; the four keys below hold the one open session: its connection type name and its
   * rx, tx and wall-clock start values.
   */
  private static final String DATA_USAGE_LOGS = "data_usage_logs";
  private static final String CONN_TYPE_KEY = "connection_type";
  private static final String START_RX_BYTES_KEY = "start_rx_bytes";
  private static final String START_TX_BYTES_KEY = "start_tx_bytes";
  private static final String START_TIME_KEY = "start_time";

  /**
   * Created lazily by initKvStore at the start of onReceive, so every other method assumes it is
   * already set.
   */
  private KeyValueStore kvStore;

  @Override
  public void onReceive(final Context context, Intent intent) {
    initKvStore(context);
    // Queues a roaming status refresh for when the app is ready; this happens on every broadcast,
    // before the counters are checked.
    WiccaApplication.getInstance().addAppReadyCallback(new AppReadyCallback() {
      @Override
      public void onAppReady() {
        ServiceFactory.getRoamingWarnService().updateRoamingStatus(false);
      }
    });

    long rxBytes = TrafficStats.getTotalRxBytes();
    long txBytes = TrafficStats.getTotalTxBytes();

    // Traffic stats are not available on this device, so stop listening for changes
    if (rxBytes == TrafficStats.UNSUPPORTED || txBytes == TrafficStats.UNSUPPORTED) {
      // Disabling the component stops later broadcasts, so on such devices no session is ever
      // saved or reported.
      disableReceiver(context);
      return;
    }

    String connString = kvStore.getString(CONN_TYPE_KEY);
    // valueOf needs the exact constant name written by saveConnectionState, so renaming a
    // ConnectionType constant makes an old saved value throw IllegalArgumentException here.
    ConnectionType prevConnType = connString == null ? ConnectionType.NONE : ConnectionType.valueOf(connString);
    long startRxBytes = kvStore.getLong(START_RX_BYTES_KEY);
    long startTxBytes = kvStore.getLong(START_TX_BYTES_KEY);
    long startTime = kvStore.getLong(START_TIME_KEY);

    long curTime = System.currentTimeMillis();

    ConnectionType newConnType = getConnectionType(context);
    // Nothing is recorded while the type stays the same; a session ends only when the type
    // changes, including a change to or from NONE.
    if (prevConnType != newConnType) {
      // Example: a session started on WIFI with rx 1,000,000 and rx is now 1,500,000, so 500,000
      // received bytes are charged to WIFI.
      long rxByteDiff = rxBytes - startRxBytes;
      long txByteDiff = txBytes - startTxBytes;

      TelephonyManager manager = getTelephonyManager(context);
      // Operator name and code are read now, at the moment of the change, and sent with the
      // previous session's event.
      String networkName = manager.getNetworkOperatorName();
      String operatorCode = manager.getNetworkOperator();

      // All three start values at zero is taken to mean no session was ever saved.
      boolean hasPrevStartValues = !(startRxBytes == 0 && startTxBytes == 0 && startTime == 0);
      // A NONE session has no traffic to report, and a negative difference, as when the counters
      // restart lower than the saved start, is dropped rather than sent.
      if (hasPrevStartValues && prevConnType != ConnectionType.NONE && rxByteDiff >= 0 && txByteDiff >= 0) {
        sendConnectivityEvent(prevConnType, startTime, curTime, rxByteDiff, txByteDiff, operatorCode, networkName);
      }
      // Runs even when the event was skipped, so the next session always starts from the current
      // totals.
      saveConnectionState(newConnType, rxBytes, txBytes);
    }
  }

  private void disableReceiver(Context context) {
    ComponentName receiver = new ComponentName(context, ConnectivityChangeReceiver.class);
    PackageManager pm = context.getPackageManager();
    pm.setComponentEnabledSetting(receiver,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      0);
  }

  private void initKvStore(Context context) {
    if (kvStore == null) {
      kvStore = new BasicKVStore(context, DATA_USAGE_LOGS);
    }
  }

  /**
   * The start time is read again here rather than taken from the broadcast's curTime, so it can
   * trail it by a few milliseconds.
   */
  private void saveConnectionState(ConnectionType connType, long startRxBytes, long startTxBytes) {
    kvStore.putString(CONN_TYPE_KEY, connType.name());
    kvStore.putLong(START_RX_BYTES_KEY, startRxBytes);
    kvStore.putLong(START_TX_BYTES_KEY, startTxBytes);
    kvStore.putLong(START_TIME_KEY, System.currentTimeMillis());
  }

  /**
   * Builds the event from the ended session and enqueues it at once if the app is ready; otherwise
   * it defers enqueueing to an app-ready callback, which is why event is final.
   */
  private static void sendConnectivityEvent(
    final ConnectionType connType,
    long startTime,
    long endTime,
    long rxBytes,
    long txBytes,
    String operatorCode,
    String operatorName
  ) {
    final AnalyticsEvent event = new AnalyticsEvent("connectivity_log");
    event.addAnalyticsParameter("connection_type", connType);
    event.addAnalyticsParameter("start_time", startTime);
    event.addAnalyticsParameter("end_time", endTime);
    event.addAnalyticsParameter("rx_bytes", rxBytes);
    event.addAnalyticsParameter("tx_bytes", txBytes);
    event.addAnalyticsParameter("operator_name", operatorName);
    event.addAnalyticsParameter("operator_code", operatorCode);

    WiccaLogger.debug(LOG_TAG, "Sending connectivity change packet: " + event.getParameters());
    WiccaApplication app = WiccaApplication.getInstance();
    if (app.isAppReady()) {
      MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    } else {
      app.addAppReadyCallback(new AppReadyCallback() {
        @Override
        public void onAppReady() {
          MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
        }
      });
    }
  }

  /**
   * Returns NONE when there is no connected active network; otherwise it maps the transport, and
   * for mobile the telephony network subtype, to a ConnectionType.
   */
  private static ConnectionType getConnectionType(Context context) {
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = connManager.getActiveNetworkInfo();
    if (netInfo == null|| !netInfo.isConnected()) {
      return ConnectionType.NONE;
    }

    switch (netInfo.getType()) {
      case ConnectivityManager.TYPE_ETHERNET:
        return ConnectionType.ETHERNET;
      case ConnectivityManager.TYPE_WIFI:
        return ConnectionType.WIFI;
      case ConnectivityManager.TYPE_BLUETOOTH:
        return ConnectionType.BLUETOOTH;
      case ConnectivityManager.TYPE_WIMAX:
        return ConnectionType.WIMAX;
      case ConnectivityManager.TYPE_MOBILE:
        TelephonyManager tm = ConnectivityChangeReceiver.getTelephonyManager(context);
        switch (tm.getNetworkType()) {
          case TelephonyManager.NETWORK_TYPE_GPRS:
            return ConnectionType.MOBILE_GPRS;
          case TelephonyManager.NETWORK_TYPE_EDGE:
            return ConnectionType.MOBILE_EDGE;
          case TelephonyManager.NETWORK_TYPE_UMTS:
            return ConnectionType.MOBILE_UMTS;
          case TelephonyManager.NETWORK_TYPE_CDMA:
            return ConnectionType.MOBILE_CDMA;
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return ConnectionType.MOBILE_EVDO_0;
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return ConnectionType.MOBILE_EVDO_A;
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            return ConnectionType.MOBILE_1xRTT;
          case TelephonyManager.NETWORK_TYPE_HSDPA:
            return ConnectionType.MOBILE_HSDPA;
          case TelephonyManager.NETWORK_TYPE_HSUPA:
            return ConnectionType.MOBILE_HSUPA;
          case TelephonyManager.NETWORK_TYPE_HSPA:
            return ConnectionType.MOBILE_HSPA;
          case TelephonyManager.NETWORK_TYPE_IDEN:
            return ConnectionType.MOBILE_IDEN;
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return ConnectionType.MOBILE_EVDO_B;
          case TelephonyManager.NETWORK_TYPE_LTE:
            return ConnectionType.MOBILE_LTE;
          case TelephonyManager.NETWORK_TYPE_EHRPD:
            return ConnectionType.MOBILE_EHRPD;
          case TelephonyManager.NETWORK_TYPE_HSPAP:
            return ConnectionType.MOBILE_HSPAP;
          case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return ConnectionType.MOBILE_UNKNOWN;
          // Subtypes not listed, unlike the explicit unknown code above, map to NONE, as do
          // transports not listed below; the session that follows is then handled like a
          // disconnect and never reported.
          default:
            return ConnectionType.NONE;
        }
      default:
        return ConnectionType.NONE;
    }
  }

  private static TelephonyManager getTelephonyManager(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }
}
