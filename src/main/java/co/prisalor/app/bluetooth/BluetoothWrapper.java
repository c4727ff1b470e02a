/*
 * Base for the platform-specific Bluetooth helpers, and holder of their single shared instance.
 * getInstance picks the subclass by SDK level on the first call, initializes it with that call's
 * context, and returns the same object afterwards, ignoring later contexts. Subclasses read the
 * stored context and the listener set through setBtChangesListener.
 */
package co.prisalor.app.bluetooth;

import android.content.Context;

public abstract class BluetoothWrapper {
    private static BluetoothWrapper instance;
    protected Context context;
    protected BluetoothChangeListener btChangesListener;

    public static BluetoothWrapper getInstance(Context context) {
        if (instance == null) {
            if (Compatibility.isSdkAtLeast(14)) {
                instance = new BluetoothUtils14();
            } else if (Compatibility.isSdkAtLeast(8)) {
                instance = new BluetoothUtils8();
            } else {
                instance = new BluetoothUtils3();
            }
            if (instance != null) {
                instance.initialize(context);
            }
        }
        return instance;
    }

    protected BluetoothWrapper() {
    }

    protected void initialize(Context context) {
        this.context = context;
    }

    public void setBtChangesListener(BluetoothChangeListener btChangesListener) {
        this.btChangesListener = btChangesListener;
    }

    public abstract boolean isHeadsetConnected();

    public abstract void setScoOn(boolean scoOn);

    public abstract boolean isScoAvailable();

    public abstract void registerMediaReceiver();

    public abstract void unregisterMediaReceiver();

    /**
     * Callbacks raised by the BluetoothUtils8 receiver when SCO audio drops or a headset connects.
     */
    public interface BluetoothChangeListener {
        void onScoDisconnected();

        void onHeadsetStateChanged(boolean isConnected);

    }

}
