package co.prisalor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;

/**
 * Places ordinary phone calls through the system dialer.
 */
public class CallDialHelper {
    private static final String LOG_TAG = CallDialHelper.class.getSimpleName();

    /**
     * Calls the number at once, in a new task, so any context may place the call.
     */
    public static void dial(Context context, PhoneNumber number) {
        WiccaLogger.debug(LOG_TAG, "Dialing " + number);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", formatNumber(number), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The number as the phone network takes it, "+CCNNN".
     */
    public static String formatNumber(PhoneNumber number) {
        return number.getFullNumber();
    }
}
