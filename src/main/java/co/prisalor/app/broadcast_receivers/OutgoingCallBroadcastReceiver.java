/*
 * Standalone outgoing-call receiver that makes the same intercept decision as
 * CallBroadcastReceiver.onOutgoingCall, reading the number straight from the intent's
 * EXTRA_PHONE_NUMBER. After waiting for app initialization and checking that onboarding has a user
 * name, it parses the number against the profile's active country. Valid numbers chosen for
 * interception, and not already being intercepted, have their call cancelled and
 * CallInterceptActivity opened.
 */
package co.prisalor.app.broadcast_receivers;

import android.content.BroadcastReceiver;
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

public class OutgoingCallBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = OutgoingCallBroadcastReceiver.class.getSimpleName();

    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String DIALLED_NUMBER = "DIALLED_NUMBER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // Waits for application initialization before any ServiceFactory lookup.
        WiccaApplication.getInstance().awaitInitialization();

        WiccaLogger.debug(LOG_TAG, "Outgoing call: " + number);
        if (ServiceFactory.getOnboardingService().hasUserName()) {
            String cc = ServiceFactory.getZeusService().getProfile().getActiveCountry();
            PhoneNumber phoneNumber;
            try {
                phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(number, cc);
            } catch (NumberParseException e) {
                WiccaLogger.error(LOG_TAG, "Tried calling an invalid number : " + number);
                // An unparseable number is logged and the call proceeds as dialled.
                return;
            }

            CallInterceptService callInterceptService = ServiceFactory.getCallInterceptService();
            boolean isValidNumber = PhoneNumberBoilingUtils.isValidNumberIn(phoneNumber, cc);
            boolean shouldIntercept = callInterceptService.shouldIntercept(phoneNumber);
            boolean wasInterceptedRecently = callInterceptService.isIntercepting(phoneNumber);

            WiccaLogger.debug(LOG_TAG, "isValid: {} | shouldIntercept: {} | wasInterceptedRecently: {}", isValidNumber, shouldIntercept, wasInterceptedRecently);

            // A number already under interception passes through without a second intercept
            // screen.
            if (isValidNumber && shouldIntercept && !wasInterceptedRecently) {
                startInterceptActivity(context, phoneNumber, number);
            }
        }
    }

    private void startInterceptActivity(Context context, PhoneNumber phoneNumber, String number) {
        // A null result cancels the dialled call on the ordered outgoing-call broadcast.
        setResultData(null);
        CallInterceptService callInterceptService = ServiceFactory.getCallInterceptService();
        callInterceptService.setPendingIntercept(true);

        Intent intent = new Intent(context, CallInterceptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(PHONE_NUMBER, phoneNumber.toString());
        intent.putExtra(DIALLED_NUMBER, number);

        context.startActivity(intent);
    }

}
