// Stands in for the app's own backend: a phone number as the backend reads it, from "+CC-NNN",
// "+CCNNN" or a countryCode/nationalNumber pair, split at the E.164 calling code.
package localserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class Phone {
    /** Calling codes 1 and 7 have one digit, these have two, every other code has three. */
    private static final String TWO_DIGIT_CODES = " 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49"
            + " 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 ";

    final String cc;
    final String nn;

    private Phone(String cc, String nn) {
        this.cc = cc;
        this.nn = nn;
    }

    static Phone of(String countryCode, String nationalNumber) {
        String cc = digits(countryCode);
        String nn = digits(nationalNumber);
        return cc.isEmpty() || nn.isEmpty() ? null : new Phone(cc, nn);
    }

    static Phone of(Xml element) {
        return element == null ? null : of(element.attr("countryCode"), element.attr("nationalNumber"));
    }

    /** A JSON {countryCode, nationalNumber} object or a number string. */
    static Phone of(Object json) {
        if (json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            return of((String) map.get("countryCode"), (String) map.get("nationalNumber"));
        }
        return json instanceof String ? parse((String) json) : null;
    }

    static Phone parse(String number) {
        if (number == null) {
            return null;
        }
        number = number.trim();
        int dash = number.indexOf('-');
        if (number.startsWith("+") && dash > 1) {
            return of(number.substring(1, dash), number.substring(dash + 1));
        }
        String d = digits(number);
        int length = d.startsWith("1") || d.startsWith("7") ? 1
                : d.length() > 1 && TWO_DIGIT_CODES.contains(" " + d.substring(0, 2) + " ") ? 2 : 3;
        return d.length() <= length ? null : of(d.substring(0, length), d.substring(length));
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /** The same number with its last digit raised by one, as the app's access numbers pair up. */
    Phone next() {
        int last = nn.charAt(nn.length() - 1) - '0';
        return new Phone(cc, nn.substring(0, nn.length() - 1) + (last + 1));
    }

    /** An odd number shares the mapping of the even number just below it. */
    Phone even() {
        int last = nn.charAt(nn.length() - 1) - '0';
        return last % 2 == 0 ? this : new Phone(cc, nn.substring(0, nn.length() - 1) + (last - 1));
    }

    String e164() {
        return "+" + cc + nn;
    }

    Xml xml(String name) {
        return new Xml(name).attr("countryCode", cc).attr("nationalNumber", nn);
    }

    Map<String, Object> json() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("countryCode", cc);
        json.put("nationalNumber", nn);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Phone && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** "+CC-NNN", the form the app parses with PhoneNumber.parse. */
    @Override
    public String toString() {
        return "+" + cc + "-" + nn;
    }
}
