package co.prisalor.utils;

import android.util.Base64;

/**
 * Base64 text of binary data.
 */
public class EncodingUtils {

    public static String encode(byte[] data) {
        return encode(data, Base64.NO_WRAP);
    }

    /**
     * The flags are android.util.Base64's, e.g. 8 = URL_SAFE.
     */
    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
