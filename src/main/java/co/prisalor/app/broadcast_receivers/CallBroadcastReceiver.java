/*
 * Acts on call events from PhoneCallBroadcastReceiver; only outgoing calls do real work, while the
 * ended and missed hooks just log once app initialization finishes. For an outgoing call, the
 * number is parsed against the profile's active country. If it is valid, chosen for interception
 * and not already being intercepted, the call's result data is cleared and CallInterceptActivity
 * opens with both the parsed and the dialled number. Nothing happens until onboarding has a user
 * name.
 */
package co.prisalor.app.broadcast_receivers;

import android.content.Context;
import android.content.Intent;

import co.prisalor.app.WiccaApplication;
import co.prisalor.app.callinterceptor.CallInterceptService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.CallInterceptActivity;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

import com.google.i18n.phonenumbers.NumberParseException;

import java.util.Date;

public class CallBroadcastReceiver extends PhoneCallBroadcastReceiver {
    private static final String LOG_TAG = CallBroadcastReceiver.class.getSimpleName();

    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String DIALLED_NUMBER = "DIALLED_NUMBER";

    @Override
    protected void onOutgoingCall(Context context, String number) {
        // Blocks the broadcast thread until the application has initialized, so the ServiceFactory
        // services used below are ready.
        WiccaApplication.getInstance().awaitInitialization();

        WiccaLogger.debug(LOG_TAG, "Outgoing call attempted: " + number);
        // A null number or a user without a name leaves the call untouched.
        if (number != null && ServiceFactory.getOnboardingService().hasUserName()) {
            String cc = ServiceFactory.getZeusService().getProfile().getActiveCountry();
            PhoneNumber phoneNumber;
            try {
                // A parse failure is logged and returns, so the call goes ahead unchanged.
                phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(number, cc);
            } catch (NumberParseException e) {
                WiccaLogger.error(LOG_TAG, "Tried calling an invalid number : " + number);
                return;
            }

            CallInterceptService callInterceptService = ServiceFactory.getCallInterceptService();
            boolean isValidNumber = PhoneNumberBoilingUtils.isValidNumberIn(phoneNumber, cc);
            boolean shouldIntercept = callInterceptService.shouldIntercept(phoneNumber);
            boolean wasInterceptedRecently = callInterceptService.isIntercepting(phoneNumber);

            WiccaLogger.debug(LOG_TAG, "isValid: {} | shouldIntercept: {} | wasInterceptedRecently: {}", isValidNumber, shouldIntercept, wasInterceptedRecently);

            // All three conditions must hold. A number already being intercepted is let through
            // rather than opening another intercept screen.
            if (isValidNumber && shouldIntercept && !wasInterceptedRecently) {
                startInterceptActivity(context, phoneNumber, number);
            }
        }
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        WiccaApplication.getInstance().awaitInitialization();
        WiccaLogger.debug(LOG_TAG, "Incoming call ended: {}, start: {}, end: {}", number, start, end);
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        WiccaApplication.getInstance().awaitInitialization();
        WiccaLogger.debug(LOG_TAG, "Outgoing call ended: {}, start: {}, end: {}", number, start, end);
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        WiccaApplication.getInstance().awaitInitialization();
        WiccaLogger.debug(LOG_TAG, "Missed call: {}, start: {}, end: {}", number, start);
    }

    private void startInterceptActivity(Context context, PhoneNumber phoneNumber, String number) {
        // Clearing the result data of the ordered outgoing-call broadcast cancels the call the
        // user dialled, so the intercept screen replaces it.
        setResultData(null);
        CallInterceptService callInterceptService = ServiceFactory.getCallInterceptService();
        // The pending flag is set before the activity starts, so the service already reflects the
        // intercept when the screen opens.
        callInterceptService.setPendingIntercept(true);

        Intent intent = new Intent(context, CallInterceptActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // PHONE_NUMBER carries the parsed number's string form; DIALLED_NUMBER keeps the raw
        // string as dialled.
        intent.putExtra(PHONE_NUMBER, phoneNumber.toString());
        intent.putExtra(DIALLED_NUMBER, number);

        context.startActivity(intent);
    }

}
