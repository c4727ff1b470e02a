/*
 * Turns each connectivity broadcast into a Connected or Disconnected state and passes it to
 * ExecutorUtils.runOnAppScheduler. The scheduled task stores the state in the NetworkUtils
 * singleton, which notifies its listeners on a change, and then asks the IPManager singleton to
 * check whether the device's IPv4 address changed.
 */
package co.prisalor.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.network.objects.NetworkState;
import co.prisalor.utils.threading.ExecutorUtils;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = ConnectivityBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY falls back to false, so it is read as
        // Connected.
        final NetworkState networkState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ?
                NetworkState.Disconnected : NetworkState.Connected;

        WiccaLogger.debug(LOG_TAG, "Setting network state of device to :" + networkState);
        ExecutorUtils.runOnAppScheduler(new Runnable() {
            @Override
            public void run() {
                handleNetworkState(context, networkState);
            }
        });
    }

    static void handleNetworkState(Context context, NetworkState networkState) {
        // If setNetworkState or a listener throws, the IP check is skipped. Every exception is
        // logged here rather than passed back to the scheduler.
        try {
            NetworkUtils networkUtils = NetworkUtils.getInstance(context);
            networkUtils.setNetworkState(networkState);
            IPManager.getInstance(context).onPossibleNetworkChange();
        } catch (Exception e) {
            WiccaLogger.error(LOG_TAG, e);
        }
    }
}
