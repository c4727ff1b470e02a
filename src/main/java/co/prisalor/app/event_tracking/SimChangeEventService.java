/*
 * Checks once, while being constructed, whether the SIM id differs from the one saved under sim_id
 * in the given store. It saves a non-null current id and enqueues a change_sim analytics event
 * only when a saved id and a current id both exist and differ.
 */
package co.prisalor.app.event_tracking;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;

public class SimChangeEventService {

  private static final String LOG_TAG = SimChangeEventService.class.getSimpleName();
  private static final String SIM_ID = "sim_id";
  private final KeyValueStore kvStore;
  private final Context context;

  public SimChangeEventService(Context context, KeyValueStore kvStore) {
    this.context = context;
    this.kvStore = kvStore;
    checkSimChange();
  }

  private void checkSimChange() {
    String prevSimId = kvStore.getString(SIM_ID);
    WiccaLogger.debug(LOG_TAG, "Previous SIM id = " + prevSimId);

    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String currentSimId = null;
    WiccaLogger.debug(LOG_TAG, "Current SIM id = " + currentSimId);

    if (currentSimId != null) {
      // Saved before the comparison, so the next construction compares against this id; the local
      // prevSimId keeps the old value for the check below.
      kvStore.putString(SIM_ID, currentSimId);
    }

    // A SIM change is logged only when both a previous and a current SIM id are known and they differ
    if (prevSimId != null && currentSimId != null && !prevSimId.equals(currentSimId)) {
      AnalyticsEvent event = new AnalyticsEvent("change_sim");
      MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }
  }
}
