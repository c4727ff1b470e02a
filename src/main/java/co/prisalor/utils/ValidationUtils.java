/*
 * Checks that a string is non-empty and matches Android's email address pattern.
 */
package co.prisalor.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationUtils {

    public static boolean isValidEmail(String target) {
        // Null and "" are rejected before the pattern runs.
        if(TextUtils.isEmpty(target)) {
            return  false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
