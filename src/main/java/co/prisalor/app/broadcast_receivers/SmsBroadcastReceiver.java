/*
 * Scans incoming SMS for a verification code. Each message whose body contains the marker text has
 * its first run of digits passed to the verification service, if the app is ready. Messages are
 * decoded one PDU at a time and handled independently, and any exception ends the loop and is
 * logged.
 */
package co.prisalor.app.broadcast_receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.logging.WiccaLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = SmsBroadcastReceiver.class.getSimpleName();

    private static final String INTENT_ACTION = "android.provider.Telephony.SMS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(INTENT_ACTION)) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] messages = null;

            if (bundle != null) {
                // Retrieve SMS received
                try {
                    // The pdus extra holds one raw byte array per message part. Each part is
                    // decoded and checked on its own, so a code split across parts is not joined.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    messages = new SmsMessage[pdus.length];
                    for (int i = 0; i < messages.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String sender = messages[i].getOriginatingAddress();
                        String body = messages[i].getMessageBody();
                        WiccaLogger.debug(LOG_TAG, "SMS from: {}", sender);
                        if (containsRingoMarker(body)) {
                            String otp = extractOtp(body);
                            WiccaLogger.debug(LOG_TAG, "OTP found: " + !TextUtils.isEmpty(otp));
                            // If the app is not ready yet, the code is dropped, not queued.
                            if (!TextUtils.isEmpty(otp) && WiccaApplication.getInstance().isAppReady()) {
                                forwardOtp(otp);
                            }
                        }
                    }
                } catch (Exception e) {
                    // One bad PDU stops the remaining parts from being processed.
                    WiccaLogger.logException(LOG_TAG, e);
                }
            }
        }
    }

    private void forwardOtp(String otp) {
        ServiceFactory.getVerificationService().onOtpReceived(otp);
    }

    /**
     * Example: "Ringo code 4821, valid 10 min" gives "4821", the first digit run. Text with no
     * digits gives an empty string, which the caller skips.
     */
    private static String extractOtp(String text) {
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group() : "";
    }

    private static boolean containsRingoMarker(String message) {
        // The match is case-sensitive and may appear anywhere in the body.
        return message.contains("Ringo");
    }
}
