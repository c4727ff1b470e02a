/*
 * Computes an HMAC-SHA256 of a string under a string key, both encoded as UTF-8, and returns the
 * digest as Base64 on one line. Any failure is logged, and the method then returns null rather
 * than throwing.
 */
package co.prisalor.atropos.hmac;

import android.util.Base64;
import android.util.Log;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HMACGenerator {
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    private HMACGenerator() {
        // do nothing to prevent instantiation
    }

    /**
     * The result stays null if any step throws, so callers get null for failures such as a null
     * key or data, or an empty key that SecretKeySpec rejects.
     */
    public static String computeHash(String key, String data) {
        Key secretKey;
        String result = null;
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            secretKey = new SecretKeySpec(key.getBytes("UTF-8"), HMAC_ALGORITHM);
            mac.init(secretKey);
            // NO_WRAP keeps the Base64 text free of line breaks, so it can be embedded in a single
            // header value.
            result = Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("HMAC", "Error computing HMAC: " + e);
        }

        return result;
    }
}
