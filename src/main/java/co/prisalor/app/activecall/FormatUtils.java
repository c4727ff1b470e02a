/*
 * Both methods build the same string: a plus sign, the country code, then the national number with
 * no separators. For example, 44 and 2071234567 give "+442071234567".
 */
package co.prisalor.app.activecall;

import co.prisalor.utils.PhoneNumber;

public class FormatUtils {

    public static String formatNumber(PhoneNumber number) {
        return "+" + number.getCountryCode() + number.getNationalNumber();
    }

    public static String formatNumberAlt(PhoneNumber number) {
        return "+" + number.getCountryCode() + number.getNationalNumber();
    }
}
