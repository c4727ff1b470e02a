/*
 * Reports a headset as connected only when the headset-profile connection state is connected,
 * instead of the bonded-device scan inherited from BluetoothUtils8. Without an adapter it reports
 * false.
 */
package co.prisalor.app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

@TargetApi(14)
public class BluetoothUtils14 extends BluetoothUtils8 {

    @Override
    public boolean isHeadsetConnected() {
        boolean isHeadsetConnected = false;
        if (bluetoothAdapter != null) {
            isHeadsetConnected = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
        }
        return isHeadsetConnected;
    }
}
