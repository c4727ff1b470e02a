/*
 * Fallback for the oldest platform levels: every operation does nothing, and SCO availability and
 * headset connection always report false, so callers never start Bluetooth audio.
 */
package co.prisalor.app.bluetooth;

import android.content.Context;

public class BluetoothUtils3 extends BluetoothWrapper {

    @Override
    public void initialize(Context context) {

    }

    @Override
    public void setScoOn(boolean enabled) {
    }

    @Override
    public boolean isScoAvailable() {
        return false;
    }

    @Override
    public void registerMediaReceiver() {
    }

    @Override
    public void unregisterMediaReceiver() {
    }

    @Override
    public boolean isHeadsetConnected() {
        return false;
    }
}
