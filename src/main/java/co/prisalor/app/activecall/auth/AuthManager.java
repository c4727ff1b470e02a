/*
 * Builds the per-call authentication values from a GUID, a meta token and a phone number. It makes
 * a call id from the token's first four bytes, the GUID and the current time. It then encrypts
 * "guid,number" with AES-GCM, using the token's last 16 bytes as key and the call id's last 12
 * bytes as nonce. createAuthParams must build the call id first because the destination encryption
 * depends on it. On an encoding or cipher error each generator logs and returns null, so
 * AuthParams can carry null fields.
 */
package co.prisalor.app.activecall.auth;

import co.prisalor.app.activecall.FormatUtils;
import co.prisalor.utils.PhoneNumber;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.spongycastle.crypto.InvalidCipherTextException;

public class AuthManager
{
    private static ILogger logger = LogFactoryWrapper.getLogger(AuthManager.class.getSimpleName());

    public static AuthParams createAuthParams(String guid, String metaToken,
        PhoneNumber phoneNumber)
    {
        logger.logFormatted(LOG_LEVEL.DEBUG, "guid {} phoneNumber {}", guid, phoneNumber);

        // The call id is needed before the destination, since its trailing bytes become the GCM
        // nonce below.
        String callId = generateCallId(guid, metaToken);
        String ttDestination = generateTtDestination(guid, metaToken, callId, phoneNumber);

        return new AuthParams(callId, ttDestination);
    }

    private static String generateCallId(String guid, String metaToken)
    {
        String callId = null;

        try
        {
            // Generate unique Call-Id
            byte[] metatokenBytes = metaToken.getBytes("UTF-8");
            // Arrays.copyOfRange pads with zero bytes when the token is shorter than four bytes.
            // If the fourth byte falls inside a multi-byte character, decoding turns the broken
            // sequence into replacement characters.
            byte[] subBuff = Arrays.copyOfRange(metatokenBytes, 0, 4); // get 4 bytes

            String tokenSub4 = new String(subBuff, "UTF-8");
            // Example: token "abcd…", guid "g1", clock at 1234 ms gives "abcd-g1-1234".
            callId = tokenSub4 + '-' + guid + '-' + System.currentTimeMillis();
        }
        catch (UnsupportedEncodingException e)
        {
            logger.logWithThrowable(LOG_LEVEL.ERROR, "unable to generate unique call id: ", e);
        }

        return callId;
    }

    private static String generateTtDestination(String guid, String metaToken, String callId,
        PhoneNumber phoneNumber)
    {
        // Plaintext example: guid "g1" and a formatted number n give "g1,n".
        String str = guid + ',' + FormatUtils.formatNumberAlt(phoneNumber);
        String ttDestination = null;

        try
        {
            byte[] metaKey = metaToken.getBytes("UTF-8");
            // This yields a 16-byte AES-128 key. The token must be at least 16 bytes, or
            // copyOfRange throws on the negative start index, and that exception is not caught
            // here.
            byte[] metaKeyBytes = Arrays.copyOfRange(metaKey, metaKey.length - 16, metaKey.length); // last 16 bytes

            byte[] metaCallId = callId.getBytes("UTF-8");
            // The 12-byte nonce is taken from the end of the call id. Those bytes fall in the
            // millisecond timestamp when it has at least 12 digits, so the nonce changes with the
            // clock.
            byte[] metaCallIdKeyBytes = Arrays.copyOfRange(metaCallId, metaCallId.length - 12, metaCallId.length); // last 12 bytes

            // Encrypt the call prefix, we are passing GUID and destination
            ttDestination = AuthUtils.encryptAesGcm(metaKeyBytes, metaCallIdKeyBytes, null, str.getBytes("UTF-8"));
        }
        catch (InvalidCipherTextException | UnsupportedEncodingException e)
        {
            logger.logWithThrowable(LOG_LEVEL.DEBUG, "Unable to generate TT destination", e);
        }

        return ttDestination;
    }

    public static class AuthParams
    {
        private String callId;
        private String ttDestination;

        public AuthParams(String callId, String ttDestination)
        {
            this.callId = callId;
            this.ttDestination = ttDestination;
        }

        public String getCallId()
        {
            return callId;
        }

        public String getTtDestination()
        {
            return ttDestination;
        }

        @Override
        public String toString()
        {
            return "AuthParams{" +
                "callId='" + callId + '\'' +
                ", ttDestination='" + ttDestination + '\'' +
                '}';
        }
    }
}
