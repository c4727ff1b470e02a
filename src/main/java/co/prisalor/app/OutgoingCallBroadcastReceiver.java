/*
 * Handles the outgoing-call broadcast and decides whether to take over the call. It blocks until
 * the application reports it is ready, then drops the call unless interception is enabled and the
 * user is signed in. The dialled string is parsed against the ISO country from the user profile,
 * and the intercept service is asked whether this number should be intercepted. If so, the
 * receiver clears the broadcast's result data, marks an intercept as pending in the shared
 * service, and opens the intercept activity with the parsed number and the raw number. Numbers
 * that fail to parse are logged and the call goes ahead untouched.
 */
package co.prisalor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.prisalor.app.callinterceptor.CallInterceptService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.CallInterceptActivity;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

import com.google.i18n.phonenumbers.NumberParseException;

public class OutgoingCallBroadcastReceiver extends BroadcastReceiver {
    /**
     * Intent extra key for the parsed number's toString form; DIALLED_NUMBER below carries the raw
     * string exactly as dialled.
     */
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String DIALLED_NUMBER = "DIALLED_NUMBER";

    private static final String LOG_TAG = OutgoingCallBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        // Outgoing call broadcasts may arrive before the app is ready, so wait for it first.
        WiccaApplication.getInstance().waitTillAppIsReady();

        boolean isCallInterceptingEnabled = ServiceFactory.getCallInterceptService().isCallInterceptingEnabled();
        boolean isSignedIn = ServiceFactory.getOnboardingService().isSignedIn();

        if (!isCallInterceptingEnabled || !isSignedIn) {
            // If call interception is disabled or the user is not signed in, we should ignore the call.
            return;
        }

        // The profile's ISO country is passed to the parser alongside the number, so a number
        // dialled without a country code is read in the user's country.
        String isoCountry = ServiceFactory.getZeusService().getUserProfile().getIsoCountry();

        PhoneNumber phoneNumber;
        try {
            phoneNumber = PhoneNumberBoilingUtils.convertToPhoneNumber(number, isoCountry);
        } catch (NumberParseException e) {
            // The dialer is not guaranteed to dial only valid numbers.
            WiccaLogger.logE(LOG_TAG, "Tried calling an invalid number : " + number);
            return;
        }

        // Both forms go on: the parsed number drives the intercept decision, and the raw string is
        // forwarded to the activity unchanged.
        processCall(number, phoneNumber, context);
    }

    private void processCall(String dialledNumber, PhoneNumber number, Context context) {
        CallInterceptService callInterceptService = ServiceFactory.getCallInterceptService();
        boolean isCallToBeIntercepted = callInterceptService.isCallToBeIntercepted(number);
        WiccaLogger.logD(LOG_TAG, number + " is to be intercepted : " + isCallToBeIntercepted);

        if (isCallToBeIntercepted) {
            doIntercept(context, number, dialledNumber);
        }
    }

    private void doIntercept(Context context, PhoneNumber number, String dialledNumber) {
        // The outgoing-call broadcast is ordered, and clearing its result data stops the system
        // from placing the original call.
        setResultData(null);

        // The flag is set before the activity is started, so it is already true by the time the
        // activity runs.
        ServiceFactory.getCallInterceptService().setPendingIntercept(true);

        Intent callInterceptIntent = new Intent(context, CallInterceptActivity.class);
        // A receiver's context is not an activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        callInterceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callInterceptIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        callInterceptIntent.putExtra(PHONE_NUMBER, number.toString());
        callInterceptIntent.putExtra(DIALLED_NUMBER, dialledNumber);

        context.startActivity(callInterceptIntent);
    }
}
