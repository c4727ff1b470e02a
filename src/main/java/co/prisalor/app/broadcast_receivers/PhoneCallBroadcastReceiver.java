/*
 * Turns the platform's outgoing-call and phone-state broadcasts into start, end and missed-call
 * hooks that subclasses override. The call state lives in static fields, so it is shared across
 * receiver instances and across broadcasts. An outgoing-call broadcast only records the number and
 * calls onOutgoingCall. Phone-state broadcasts are mapped to TelephonyManager call states and
 * passed to onCallStateChanged, which compares each state with the previous one to pick the hook.
 */
package co.prisalor.app.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import co.prisalor.logging.WiccaLogger;

import java.util.Date;

public class PhoneCallBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = PhoneCallBroadcastReceiver.class.getSimpleName();
    /**
     * Starting at IDLE means a first IDLE broadcast counts as no change and fires nothing.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming;
    private static Date callStartTime;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        WiccaLogger.debug(LOG_TAG, "Broadcast fired");

        int state;

        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            // The number is kept because the later OFFHOOK and IDLE states report outgoing start
            // and end with this saved number.
            savedNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            onOutgoingCall(context, savedNumber);
            return;
        }

        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any unrecognised state string is treated as IDLE.
        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else {
            state = TelephonyManager.CALL_STATE_IDLE;
        }
        onCallStateChanged(context, state, number);
    }

    protected void onOutgoingCall(Context context, String number) {
    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }

    /**
     * Example: RINGING fires incoming-started; OFFHOOK after RINGING (an answer) fires nothing;
     * IDLE then fires incoming-ended with the ring time as start. IDLE to OFFHOOK fires
     * outgoing-started, and the next IDLE fires outgoing-ended. RINGING straight to IDLE fires
     * missed-call.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        WiccaLogger.debug(LOG_TAG, "onCallStateChanged. state: {}, number: {}", state, number);
        if (lastState == state) {
            //No change, do nothing.
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                //Ringing. Outgoing calls do not pass from here.
                isIncoming = true;
                // The start time of an incoming call is taken at ringing, not at pickup.
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Offhook without ringing first: an outgoing call has started.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup: a missed call
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
        }
        // lastState is updated only after the hooks run, so each hook sees the previous state's
        // effects.
        lastState = state;
    }
}
