/*
 * Drives Bluetooth SCO audio through AudioManager and reports headset changes to the listener
 * stored in BluetoothWrapper. initialize must run first because it sets the context, the
 * AudioManager and the default adapter that the other methods read. setScoOn compares each request
 * with a locally tracked flag to decide whether to start or stop the SCO link or only toggle audio
 * routing. Once registered, the broadcast receiver turns headset audio and connection broadcasts
 * into onScoDisconnected and onHeadsetStateChanged callbacks. Headset detection here is the
 * bonded-device scan in isScoAvailable.
 */
package co.prisalor.app.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import co.prisalor.app.activecall.SoundManager;

import java.util.Set;

@TargetApi(8)
public class BluetoothUtils8 extends BluetoothWrapper {
    private static final String LOG_TAG = BluetoothUtils8.class.getSimpleName();
    private AudioManager audioManager;
    /**
     * Holds the last state requested through setScoOn, not a value read back from the platform.
     * setScoOn uses it to choose between starting or stopping SCO and only toggling routing.
     */
    private boolean isBluetoothConnected = false;
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "Bluetooth SCO state changed" + action);

            if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                // Both extras default to audio-disconnected, so an intent without a previous state
                // can never match the drop test below.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                int previousState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                // SCO audio dropped while the headset is still usable and the speaker is off
                if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && previousState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // The listener gets onScoDisconnected on a drop from audio-connected to
                    // disconnected, and only while a headset is still reported and the speaker is
                    // off.
                    if (isHeadsetConnected() && !SoundManager.getInstance().isSpeakerEnabled() && btChangesListener != null) {
                        btChangesListener.onScoDisconnected();
                    }
                }
            }
            // The two checks are independent ifs, but each intent carries one action, so at most
            // one branch runs.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int newState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                Log.d(LOG_TAG, "Bluetooth Connection state changed : " + newState + " and target is on: " + targetBt);
                // Only transitions to connected are reported; this receiver never sends
                // onHeadsetStateChanged(false).
                if (newState == BluetoothHeadset.STATE_CONNECTED && btChangesListener != null) {
                    btChangesListener.onHeadsetStateChanged(true);
                }
            }
        }
    };
    protected BluetoothAdapter bluetoothAdapter;
    /**
     * Mirrors the last setScoOn request; in this class it appears only in the connection-state log
     * line.
     */
    private boolean targetBt = false;

    @Override
    public void initialize(Context context) {
        super.initialize(context);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // The null check keeps an adapter that already exists when initialize runs again. If the
        // lookup throws, the adapter stays null, and isScoAvailable and isHeadsetConnected then
        // report false.
        if (bluetoothAdapter == null) {
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Cant get default bluetooth adapter ", e);
            }
        }
    }

    /**
     * The result is true only when the adapter is enabled, at least one bonded device is
     * audio-capable, and AudioManager says SCO is usable off call. For example, a bonded car kit
     * of class AUDIO_VIDEO_CAR_AUDIO ends the scan, and the result then rests on
     * isBluetoothScoAvailableOffCall.
     */
    @Override
    public boolean isScoAvailable() {
        boolean availableDevices = false;
        boolean scoPossibleDevice = false;
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                for (BluetoothDevice device : bondedDevices) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    // Bonded devices that report no class are skipped rather than counted.
                    if (bluetoothClass != null) {
                        int deviceClass = bluetoothClass.getDeviceClass();
                        if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                                deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                            scoPossibleDevice = true;
                            break;
                        }
                    }
                }
            }
            // AudioManager is asked only after a matching device is found. A disabled adapter or
            // no audio-class bond gives false without that query.
            if (scoPossibleDevice) {
                availableDevices = audioManager.isBluetoothScoAvailableOffCall();
            }
            Log.d(LOG_TAG, "Connection to bluetooth is possible: " + availableDevices);
        }
        return availableDevices;
    }

    @Override
    public void setScoOn(boolean scoOn) {
        // This line reads audioManager, so setScoOn needs initialize to have run.
        Log.d(LOG_TAG, "Ask for " + scoOn + " vs " + audioManager.isBluetoothScoOn());
        targetBt = scoOn;
        // Example: from the initial false, setScoOn(true) starts SCO. A second setScoOn(true)
        // matches the flag and only switches routing on if it is off. A later setScoOn(false)
        // clears routing and then stops the link.
        if (scoOn != isBluetoothConnected) {
            if (scoOn) {
                Log.d(LOG_TAG, "Bluetooth SCO on >>>");
                audioManager.startBluetoothSco();
            } else {
                Log.d(LOG_TAG, "Bluetooth SCO off >>>");
                // Routing is switched off before the SCO link is stopped.
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            if (scoOn != audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(scoOn);
            }
        }
        // The flag takes the request whether or not the platform calls took effect, so later calls
        // compare against the request.
        isBluetoothConnected = scoOn;
    }

    @Override
    public void registerMediaReceiver() {
        Log.d(LOG_TAG, "Register BT media receiver");
        // The same receiver is registered twice, with one filter per action. The single
        // unregisterReceiver call below removes both registrations.
        IntentFilter connectionFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(mediaStateReceiver, connectionFilter);
        IntentFilter stateFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        context.registerReceiver(mediaStateReceiver, stateFilter);
    }

    @Override
    public void unregisterMediaReceiver() {
        // unregisterReceiver throws for a receiver that is not registered. The catch lets this run
        // twice, or before registerMediaReceiver, and only logs.
        try {
            Log.d(LOG_TAG, "Unregister BT media receiver");
            context.unregisterReceiver(mediaStateReceiver);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to unregister media state receiver", e);
        }
    }

    @Override
    public boolean isHeadsetConnected() {
        // Connection here means isScoAvailable: it checks bonding and device class, not whether a
        // headset link is currently up.
        return isScoAvailable();
    }
}
