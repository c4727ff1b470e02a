/*
 * Makes random ids from SecureRandom numbers written in base 36.
 */
package co.prisalor.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

public class UniqueIdUtils {
    private static final String UNDERSCORE = "_";
    private static final String ANDROID = "android";

    private static final SecureRandom random = new SecureRandom();

    public static String generateId() {
        return ANDROID + UNDERSCORE + randomString(40);
    }

    public static String randomString(int length) {
        // length is a number of bits, not characters. The value is uniform in [0, 2^length). For
        // 40 bits that is at most 8 base-36 digits, and fewer when the value is small.
        return new BigInteger(length, random).toString(36);
    }
}
