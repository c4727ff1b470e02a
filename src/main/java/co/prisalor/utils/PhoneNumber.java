/*
 * Value type for a phone number, split into a country code stored without its plus and a national
 * number. Its text form is "+CC-NNN", and parse reads that same form back; equals and hashCode
 * both depend only on the two parts.
 */
package co.prisalor.utils;

import java.io.Serializable;

public class PhoneNumber implements Serializable {

    private final String countryCode, nationalNumber;

    public PhoneNumber(String countryCode, String nationalNumber) {
        // Stripping a leading + makes "+44" and "44" produce equal numbers.
        this.countryCode = countryCode != null && countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        this.nationalNumber  = nationalNumber;
    }

    public static PhoneNumber parse(String src) {
        String countryCode = null, nationalNumber = null;
        String[] tokens = src.split("-");
        // Example: "+44-2071234567" gives 44 and 2071234567. Text without exactly two
        // hyphen-separated parts leaves both parts null, as does a first part that does not begin
        // with +.
        if (tokens.length == 2 && tokens[0].charAt(0) == '+') {
            countryCode = tokens[0].substring(1);
            nationalNumber = tokens[1];
        }
        return new PhoneNumber(countryCode, nationalNumber);
    }

    public String getCountryCode() {
        return countryCode;
    }
    public String getNationalNumber() {
        return nationalNumber;
    }

    public String getFormattedNumber() {
        if (countryCode != null && nationalNumber != null) {
            // Example: country code 44 and national number 2071234567 give "+44-2071234567".
            return "+" + countryCode + "-" + nationalNumber;
        } else if (nationalNumber != null) {
            return nationalNumber;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PhoneNumber)) return false;

        PhoneNumber that = (PhoneNumber) o;

        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null) return false;
        if (nationalNumber != null ? !nationalNumber.equals(that.nationalNumber) : that.nationalNumber != null)
            return false;

        return true;
    }

    @Override
    public String toString() {
        return getFormattedNumber();
    }

    public String getFullNumber() {
        // Needs both parts set. Example: 44 and 2071234567 give "+442071234567", with no hyphen.
        return "+" + countryCode + nationalNumber;
    }

    @Override
    public int hashCode() {
        String formattedNumber = getFormattedNumber();
        // Hashes the formatted text, which depends only on the two fields that equals compares.
        return formattedNumber == null ? 0 : formattedNumber.hashCode();
    }
}
