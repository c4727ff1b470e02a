/*
 * Listens to Android telephony state changes and turns transitions between idle, ringing and
 * off-hook into events on the default EventBus. It remembers only the previous state and compares
 * each new state against it.
 */
package co.prisalor.app.activecall;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import de.greenrobot.event.EventBus;

public class PstnCallStateEventPublisher extends PhoneStateListener {


    private static ILogger logger = LogFactoryWrapper.getLogger(PstnCallStateEventPublisher.class.getSimpleName());
    /**
     * Starts at 0, the value of TelephonyManager.CALL_STATE_IDLE.
     */
    private int lastState = 0;
    private final EventBus eventBus = EventBus.getDefault();

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        logger.logFormatted(LOG_LEVEL.DEBUG, "new phone state: {}", state);

        // Ringing followed by off-hook is read as an incoming call being answered.
        if (lastState == TelephonyManager.CALL_STATE_RINGING && state == TelephonyManager.CALL_STATE_OFFHOOK) {
            logger.logFormatted(LOG_LEVEL.DEBUG, "phone picked up event for {}", incomingNumber);
            eventBus.post(new PhonePickedUpEvent(incomingNumber));
        } else if ((lastState == TelephonyManager.CALL_STATE_OFFHOOK || lastState == TelephonyManager.CALL_STATE_RINGING)
                && state == TelephonyManager.CALL_STATE_IDLE) {
            logger.logFormatted(LOG_LEVEL.DEBUG, "disconnect event for {}", incomingNumber);
            eventBus.post(new PhoneDisconnectedEvent(incomingNumber));
        }

        // Posted on every RINGING report, whatever the previous state, so repeated reports post
        // repeated events.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            logger.logFormatted(LOG_LEVEL.DEBUG, "new incoming call event for {}", incomingNumber);
            eventBus.post(new PhoneIncomingCallEvent(incomingNumber));
        }
        // Updated only after both checks, since they compare against the previous state.
        lastState = state;
    }

    /**
     * Base for the three events; it carries the number exactly as Android reported it.
     */
    public static class Event{

        private String number;

        public Event(String number){
            this.number = number;
        }

        public String getNumber(){
            return number;
        }

    }

    public static class PhonePickedUpEvent extends Event{

        public PhonePickedUpEvent(String number) {
            super(number);
        }

    }


    public static class PhoneDisconnectedEvent extends Event{

        public PhoneDisconnectedEvent(String number) {
            super(number);
        }
    }


    public static class PhoneIncomingCallEvent extends Event{
        public PhoneIncomingCallEvent(String number) {
            super(number);
        }
    }

}
