/*
 * Reads one query parameter from a Uri, logs it, and returns null on any failure.
 */
package co.prisalor.utils;

import android.net.Uri;

import co.prisalor.logging.WiccaLogger;

public class UriUtils {
    private final static String LOG_TAG = UriUtils.class.getSimpleName();

    public static String getQueryParameter(Uri data, String key) {
        String value = null;
        try {
            value = data.getQueryParameter(key);
            WiccaLogger.debug(LOG_TAG,"Query Parameter : "+value);
        } catch (Exception e) {
            WiccaLogger.error(LOG_TAG,e);
            value = null;
        }
        return value;
    }
}
