/*
 * Watches the phone's call state and, when a call stops ringing because it was answered or ended,
 * passes the caller's number to AtroposService.onCallbackReceived, which decides whether it is a
 * pool callback. The listener remembers the ringing number, parses it in the profile's active
 * country on the next idle or off-hook state, and then clears it so each incoming call is reported
 * at most once.
 */
package co.prisalor.app.atropos;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.i18n.phonenumbers.NumberParseException;

public class IncomingCallDetectorService {

    private final Context context;
    private final AtroposService atroposService;
    private final ZeusService zeusService;

    /**
     * Kept as a field so the registered listener stays referenced; it is assigned on the UI
     * thread.
     */
    private CallStateListener callStateListener;

    public IncomingCallDetectorService(Context context,
                                       AtroposService atroposService,
                                       ZeusService zeusService) {
        this.context = context;
        this.atroposService = atroposService;
        this.zeusService = zeusService;
        // A PhoneStateListener takes the looper of the thread that makes it, and the app is set up
        // off the main thread, so the listener is made and registered on the main thread.
        ExecutorUtils.ui.execute(this::listenForCalls);
    }

    private void listenForCalls() {
        callStateListener = new CallStateListener();
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Subscribes only to call-state changes, which deliver the ringing number to
        // onCallStateChanged.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public class CallStateListener extends PhoneStateListener {
        private final String LOG_TAG = CallStateListener.class.getSimpleName();

        /**
         * Holds the number of the call now ringing, and null when no ringing call is waiting to be
         * reported.
         */
        private String incomingNumber;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // if incoming call is detected, save the incoming number for later reference
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                WiccaLogger.debug(LOG_TAG, "Incoming call from: " + incomingNumber);
                this.incomingNumber = incomingNumber;
                // if call ends or call missed, then notify atropos
            } else if (this.incomingNumber != null) {
                // Off-hook after ringing means the call was answered; idle means it ended without
                // an answer. Either one reports the number.
                if (state == TelephonyManager.CALL_STATE_IDLE ||
                        state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    WiccaLogger.debug(LOG_TAG, "Hung up: " + incomingNumber);
                    final String currentCountry = zeusService.getProfile().getActiveCountry();
                    PhoneNumber number;
                    try {
                        number = PhoneNumberBoilingUtils.parseToPhoneNumber(this.incomingNumber, currentCountry);
                    } catch (NumberParseException e) {
                        WiccaLogger.debug(LOG_TAG, "Received call from invalid number");
                        // A number that cannot be parsed is not reported.
                        number = null;
                    }
                    if (number != null) {
                        atroposService.onCallbackReceived(number);
                    }
                    // Cleared even after a parse failure, so the next state change does not report
                    // the same call again.
                    this.incomingNumber = null;
                }
            }
        }
    }
}
