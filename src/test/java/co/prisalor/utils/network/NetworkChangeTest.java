/*
 * Sends a connectivity broadcast saying there is no network and waits for the door connection to
 * report NoNetwork.
 */
package co.prisalor.utils.network;

import static co.prisalor.app.SignedInApp.waitFor;

import android.content.Intent;
import android.net.ConnectivityManager;

import co.prisalor.app.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.connection.DoorConnectionState;

/** The system's connectivity broadcasts reach the app's network listeners through its manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void theBroadcastOfALostNetworkReachesTheDoorConnection() throws Exception {
        SignedInApp user = new SignedInApp("1", "415570");
        user.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // The supplier yields true once the state is NoNetwork and null until then, never false.
        waitFor(() -> DoorClient.getInstance().getConnectionState() == DoorConnectionState.NoNetwork ? true : null);
    }
}
