package co.prisalor.apputils.updates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.prisalor.logging.WiccaLogger;

/**
 * Opens the app's page in the store, where the user installs the update.
 */
public class UpdateUtils {

    private static final String LOG_TAG = UpdateUtils.class.getSimpleName();

    public static void startUpdate(Context context) {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because the context may not be an activity, and starting an activity from another
        // context without a new task fails.
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(store);
        } catch (ActivityNotFoundException e) {
            WiccaLogger.debug(LOG_TAG, "Unable to find Play Store app");
        }
    }
}
