/*
 * Turns a map of number strings into a map of parsed PhoneNumber keys, each with its list of
 * parsed numbers, and prints that map for debugging.
 */
package co.prisalor.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReverseNumberMappings {
    public final Map<PhoneNumber, ArrayList<PhoneNumber>> mappings;

    /**
     * Every key and every value is parsed once, and each entry gets a new list.
     */
    public ReverseNumberMappings(Map<String, ArrayList<String>> mapping) {
        mappings = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> mappingEntry: mapping.entrySet()) {
            ArrayList<PhoneNumber> valueList = new ArrayList<>();
            for (String value: mappingEntry.getValue()) {
                valueList.add(PhoneNumber.parse(value));
            }
            // If two keys parse to equal PhoneNumbers, the later entry replaces the earlier one.
            mappings.put(PhoneNumber.parse(mappingEntry.getKey()), valueList);
        }
    }

    @Override
    public String toString() {
        StringBuffer outcome = new StringBuffer();
        outcome.append("Mappings:{");
        for (Map.Entry<PhoneNumber, ArrayList<PhoneNumber>> mappingEntry: mappings.entrySet()) {
            // Entries have no separator between them, so two entries print like
            // "Mappings:{a:[b,]c:[d,e,]}".
            outcome.append(mappingEntry.getKey() + ":[");
            for (PhoneNumber value: mappingEntry.getValue()) {
                outcome.append(value + ",");
            }
            outcome.append("]");
        }
        outcome.append("}");
        return outcome.toString();
    }
}
