/*
 * Small String helpers for repeated joining and for checking that a string is non-null and
 * non-empty.
 */
package co.prisalor.utils;

public class StringUtils {
    public static String repeatJoin(String s, int n) {
        String result = "";

        if (n > 0) {
            for (int i = 0; i < n; i++) {
                result += s + ", ";
            }

            // Drops the final ", ". For example, repeatJoin("?", 3) gives "?, ?, ?", and n <= 0
            // gives "".
            result = result.substring(0, result.length() - 2);
        }

        return result;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
