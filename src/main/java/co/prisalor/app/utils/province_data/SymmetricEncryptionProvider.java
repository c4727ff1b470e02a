package co.prisalor.app.utils.province_data;

import co.prisalor.utils.EncodingUtils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 128-bit key taken from the SHA-256 of the given key text; the result is Base64. The
 * same text and key always give the same result.
 */
public class SymmetricEncryptionProvider {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encrypt(String plainText, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            return EncodingUtils.encode(cipher.doFinal(plainText.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
