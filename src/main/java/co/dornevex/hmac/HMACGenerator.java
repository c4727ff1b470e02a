/*
 * Computes an HMAC-SHA256 of a message under a secret, with both read as UTF-8 bytes, and returns
 * the digest as single-line Base64. Any failure, including a null argument, is logged and makes
 * the result null.
 */
package co.dornevex.hmac;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HMACGenerator {

  private static final String HMAC_ALGORITHM = "HmacSHA256";

  public static String computeHmac(final String secret, final String message) {

    String hash = null;

    try {

      Mac mac = Mac.getInstance(HMAC_ALGORITHM);

      SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes("UTF-8"), HMAC_ALGORITHM);

      mac.init(secretKey);

      byte[] digest = mac.doFinal(message.getBytes("UTF-8"));

      hash = Base64.encodeToString(digest, Base64.NO_WRAP);

    } catch (Exception e) {

      Log.e("HMAC", "Error computing HMAC: " + e);

    }

    return hash;

  }

}
