/*
 * Turns ConMan reply packets into app objects: price-by-country groups and generic pool phone
 * numbers. ConManClient calls the two public methods from handlePacket.
 */
package co.prisalor.app.conman.client;

import co.prisalor.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import to.talk.stream.packets.serverProxy.IPacket;

public class Converter {
    /**
     * Compiled once and reused for every prefixes attribute.
     */
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");

    /**
     * Keeps the packet order of groups. An empty list yields a response with no groups.
     */
    public static FetchPriceByCountryResponse toPriceByCountryResponse(List<IPacket> groups) {
        FetchPriceByCountryResponse pricingByCountryResponse = new FetchPriceByCountryResponse();
        for(IPacket groupPacket : groups) {
            FetchPriceByCountryResponse.Group group = toGroup(groupPacket);
            pricingByCountryResponse.addGroup(group);
        }
        return pricingByCountryResponse;
    }

    /**
     * The numbers sit under genericPoolNumbersList > genericPoolNumbersList > genericPoolNumbers >
     * numbers. Each child there gives one PhoneNumber from its countryCode and nationalNumber
     * attributes.
     */
    public static List<PhoneNumber> toPhoneNumbers(IPacket packet) {
        List<PhoneNumber> phoneNumbers = new ArrayList<>();
        List<IPacket> phoneNumbersWrapper =
                packet.getChild("genericPoolNumbersList").getChild("genericPoolNumbersList").getChild
                        ("genericPoolNumbers").getChild("numbers").getChildren();
        for (IPacket phoneNumberPacket : phoneNumbersWrapper) {
            String countryCode = phoneNumberPacket.getAttribute("countryCode");
            String nationalNumber = phoneNumberPacket.getAttribute("nationalNumber");
            phoneNumbers.add(new PhoneNumber(countryCode, nationalNumber));
        }
        return phoneNumbers;
    }

    private static FetchPriceByCountryResponse.Group toGroup(IPacket groupPacket) {
        String type = groupPacket.getAttribute("type");
        float effectivePrice = parseEffectivePrice(groupPacket);
        Float labelPrice = parseLabelPrice(groupPacket);
        String[] prefixes = splitPrefixes(groupPacket);
        FetchPriceByCountryResponse.Group group =
                new FetchPriceByCountryResponse.Group(type, effectivePrice, labelPrice,
                        Arrays.asList(prefixes));
        return group;
    }

    /**
     * For example, "91,92" gives ["91", "92"]. Pattern.split drops trailing empty strings, so
     * "91,92," also gives two entries, and "" gives one empty string.
     */
    private static String[] splitPrefixes(IPacket groupPacket) {
        String allPrefixes = groupPacket.getAttribute("prefixes");
        return COMMA_PATTERN.split(allPrefixes);
    }

    /**
     * Returns null when label_price is absent; otherwise it returns the parsed value.
     */
    private static Float parseLabelPrice(IPacket groupPacket) {
        String labelPriceString = groupPacket.getAttribute("label_price");
        Float labelPrice = null;
        if (labelPriceString != null) {
            labelPrice = Float.parseFloat(labelPriceString);
        }
        return labelPrice;
    }

    /**
     * effective_price must be present and numeric; Float.parseFloat throws on null or non-numeric
     * text.
     */
    private static float parseEffectivePrice(IPacket groupPacket) {
        String effectivePriceString = groupPacket.getAttribute("effective_price");
        return Float.parseFloat(effectivePriceString);
    }
}
