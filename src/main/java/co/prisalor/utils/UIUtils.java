package co.prisalor.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.ProgressBar;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.i18n.phonenumbers.PhoneNumberToTimeZonesMapper;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class UIUtils {
    private static final String LOG_TAG = UIUtils.class.getSimpleName();

    /**
     * Posts the dismiss to the ui executor so callers may call it from any thread.
     */
    public static void dismissDialog(final Dialog dialog) {
        ExecutorUtils.ui.execute(() -> dismissSafely(dialog));
    }

    /**
     * An IllegalArgumentException from dismiss is logged and swallowed so it does not crash the
     * caller.
     */
    private static void dismissSafely(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException iae) {
            WiccaLogger.error(LOG_TAG, iae);
        }
    }

    /**
     * Returns null for no number, and when the first zone for the number is the mapper's unknown
     * zone. Only the first id is used, so numbers spanning several zones get one of them. An empty
     * list would throw.
     */
    public static TimeZone getTimeZone(Phonenumber.PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }
        List<String> ids = PhoneNumberToTimeZonesMapper.getInstance().getTimeZonesForNumber(phoneNumber);
        WiccaLogger.trace(LOG_TAG,"Time Zones for number,"+phoneNumber+": "+ids);
        String zoneId = ids.get(0);
        if (zoneId.equals(PhoneNumberToTimeZonesMapper.getUnknownTimeZone())) {
            return null;
        } else {
            return TimeZone.getTimeZone(zoneId);
        }
    }

    /**
     * These lookups return 0 when the resource id is not found, so callers get no inset rather
     * than an exception.
     */
    public static int getStatusBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(Resources resources) {
        int result = 0;
        String packageName = "co.prisalor";
        // Looks the dimen up by name in the app's package, so it only resolves if that resource
        // exists there.
        int resourceId = resources.getIdentifier("abc_action_bar_default_height_material", "dimen", packageName);
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getNavigationBarHeight(Resources resources) {
        int result = 0;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Gives a shown dialog the theme colour: its buttons' text and, on a progress dialog, the
     * spinner. The buttons exist only once the dialog is shown.
     */
    public static void tintDialog(Dialog dialog, int color) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                    : dialog instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) dialog).getButton(which) : null;
            if (button != null) {
                button.setTextColor(color);
            }
        }
        ProgressBar progress = (ProgressBar) dialog.findViewById(android.R.id.progress);
        if (progress != null && progress.getIndeterminateDrawable() != null) {
            progress.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The name of the country with the given ISO code, in the default locale.
     */
    public static String getCountryName(String isoCountryCode) {
        return new Locale("", isoCountryCode).getDisplayCountry();
    }
}
