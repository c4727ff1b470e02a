package co.prisalor.app.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each to GCMIntentService under a wake lock, which the service
 * releases through completeWakefulIntent once the push is handled.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context, "co.prisalor.app.push.GCMIntentService");
		startWakefulService(context, intent.setComponent(service));
	}
}
