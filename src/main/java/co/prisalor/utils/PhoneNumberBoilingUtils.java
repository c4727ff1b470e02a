/*
 * Bridges PhoneNumber and the libphonenumber library. It converts between the two types, parses
 * typed-in text, checks validity and finds a number's region. It also reduces a national number to
 * an area-code-plus-subscriber form of up to eleven digits. Parse failures are thrown from the
 * parse methods but become null, false or "ZZ" in the region and validity helpers.
 */
package co.prisalor.utils;

import android.support.annotation.NonNull;

import co.prisalor.logging.WiccaLogger;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberBoilingUtils {
    private static final String LOG_TAG = PhoneNumberBoilingUtils.class.getSimpleName();

    public static Phonenumber.PhoneNumber toPhonenumber(PhoneNumber phoneNumber, String region) throws NumberParseException {
        // Parses the "+CC-NNN" form. With no country code, only the national number is parsed, so
        // region then decides the country.
        return PhoneNumberUtil.getInstance().parse(phoneNumber.getFormattedNumber(), region);
    }

    public static Phonenumber.PhoneNumber parseNumber(@NonNull String number, String region) throws NumberParseException {
        // Whitespace is removed first so that the leading-zero rule sees the first real digits;
        // for example, "000 44 20" becomes "004420".
        String normalizedNumber = number.replaceAll("\\s+", "");
        // Collapse any leading run of zeros into the international prefix "00".
        normalizedNumber = normalizedNumber.replaceFirst("^00+", "00");
        return PhoneNumberUtil.getInstance().parse(normalizedNumber, region);
    }

    public static PhoneNumber fromPhonenumber(Phonenumber.PhoneNumber phoneNumber) {
        String countryCode = String.valueOf(phoneNumber.getCountryCode());
        // libphonenumber keeps the national number as a long, which drops leading zeros; the
        // Italian leading-zero flag puts back a single 0.
        String nationalNumber = phoneNumber.isItalianLeadingZero() ? "0" + phoneNumber.getNationalNumber() : String.valueOf(phoneNumber.getNationalNumber());
        return new PhoneNumber(countryCode, nationalNumber);
    }

    public static PhoneNumber parseToPhoneNumber(@NonNull String number, String region) throws NumberParseException {
        return fromPhonenumber(parseNumber(number, region));
    }

    public static boolean isValidPhonenumber(Phonenumber.PhoneNumber number) {
        // A number with no region code counts as invalid even before the validity check.
        return PhoneNumberUtil.getInstance().getRegionCodeForNumber(number) != null && PhoneNumberUtil.getInstance().isValidNumber(number);
    }

    public static boolean isValidNumberIn(PhoneNumber phoneNumber, String region) {
        try {
            Phonenumber.PhoneNumber number = toPhonenumber(phoneNumber, region);
            return isValidPhonenumber(number);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getRegionCodeForNumber(PhoneNumber number) {
        // ZZ is libphonenumber's unknown region, so only numbers that carry a country code can be
        // parsed here; any other number gives null.
        return getRegionCodeForNumber(number, "ZZ");
    }

    public static String getRegionCodeForNumber(PhoneNumber number, String destinationRegion) {
        String regionCode = null;
        try {
            Phonenumber.PhoneNumber parsedNumber = toPhonenumber(number, destinationRegion);
            regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsedNumber);
        } catch (NumberParseException ignored) {
        }
        return regionCode;
    }

    public static String getRegionCode(PhoneNumber phoneNumber, String defaultRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;
        try {
            number = phoneUtil.parse(phoneNumber.getFormattedNumber(), defaultRegion);
        } catch (NumberParseException ex) {
            WiccaLogger.error(LOG_TAG, "Failed to parse country from phone number \n" + ex.getMessage());
            // Unlike getRegionCodeForNumber, a parse failure is logged and reported as "ZZ" rather
            // than as null.
            return "ZZ";
        }
        return phoneUtil.getRegionCodeForNumber(number);
    }

    public static PhoneNumber extractAreaCodeNumber(PhoneNumber number) throws AreaCodeMissingException {
        String areaCodeAndNumber = getNationalDigits(number);
        // Fewer than ten normalized digits is taken to mean there is no area code. Example:
        // "01123456789" normalizes to "1123456789", ten digits, so it passes.
        if (areaCodeAndNumber.length() < 10) {
            throw new AreaCodeMissingException();
        }
        return new PhoneNumber(number.getCountryCode(), areaCodeAndNumber);
    }

    public static PhoneNumber withAreaCodeFallback(PhoneNumber number, String fallbackAreaCode) {
        String areaCodeAndNumber = getNationalDigits(number);
        // The fallback is prefixed only when the number is short and a fallback is given. Example:
        // "98765432" with fallback "11" becomes "1198765432"; otherwise the normalized digits are
        // returned, even if they are short.
        if (areaCodeAndNumber.length() < 10 && fallbackAreaCode != null) {
            areaCodeAndNumber = fallbackAreaCode + areaCodeAndNumber;
            return new PhoneNumber(number.getCountryCode(), areaCodeAndNumber);
        }
        return new PhoneNumber(number.getCountryCode(), areaCodeAndNumber);
    }

    public static String getAreaCode(PhoneNumber number) {
        String areaCode = null;
        try {
            // The area code is taken as the first two normalized digits; for example, "1123456789"
            // gives "11". The result is null when there are fewer than ten digits.
            areaCode = extractAreaCodeNumber(number).getNationalNumber().substring(0,2);
        } catch (AreaCodeMissingException ignored) {}
        return areaCode;
    }

    private static String getNationalDigits(PhoneNumber number) {
        // "0*" always matches at the start, even when it is empty, so replaceFirst removes only
        // the leading zeros. The national number must be non-null.
        String areaCodeAndNumber = number.getNationalNumber().replaceFirst("0*", "");
        if (areaCodeAndNumber.length() > 11) {
            // Above eleven digits, the first two are dropped; for example, "5511987654321" becomes
            // "11987654321".
            areaCodeAndNumber = areaCodeAndNumber.substring(2);
        }
        return areaCodeAndNumber;
    }

    public static class AreaCodeMissingException extends Exception {
        public AreaCodeMissingException() {
            super("Area code missing");
        }
    }
}
