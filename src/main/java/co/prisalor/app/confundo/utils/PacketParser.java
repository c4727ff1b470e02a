/*
 * Turns stream response packets into phone-number mappings and reads their id and phonebook
 * version attributes. Both public parsers step from the given packet into a named child,
 * "phonebookUpdate" or "phonebook", and pass each mapping packet to the shared private
 * parseMapping. parseMapping builds a NumberMapping from a local prefix and a destination prefix.
 * The methods are static, keep no state and can be called in any order.
 */
package co.prisalor.app.confundo.utils;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.NumberMapping;
import co.prisalor.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;

/**
 * Parses stream client response packets
 */

public class PacketParser {
    private static final String LOG_TAG = PacketParser.class.getSimpleName();

    public static NumberMapping parsePhonebookUpdateMapping(IPacket iPacket) {
        WiccaLogger.debug(LOG_TAG, "Getting phone number mapping from packet");
        IPacket phonebookUpdatePacket = iPacket.getChild("phonebookUpdate");

        NumberMapping numberMapping = null;
        // Gives null when the update has no "mapping" child, so callers get null rather than an
        // empty mapping.
        if (phonebookUpdatePacket.hasChild("mapping"))
            numberMapping = parseMapping(phonebookUpdatePacket.getChild("mapping"));
        return numberMapping;
    }

    /**
     * Builds one NumberMapping per child of "mappings", in iteration order; without that element
     * the result is an empty list, never null.
     */
    public static List<NumberMapping> parsePhonebook(IPacket iPacket) {
        IPacket phonebookPacket = iPacket.getChild("phonebook");
        List<NumberMapping> phonebookNumberMappingList = new ArrayList<>();
        if (phonebookPacket.hasChild("mappings")) {
            Iterable<IPacket> childList = phonebookPacket.getChild("mappings").getChildren();
            for (IPacket phonebookEntry : childList) {
                phonebookNumberMappingList.add(parseMapping(phonebookEntry));
            }
        }
        return phonebookNumberMappingList;
    }

    private static NumberMapping parseMapping(IPacket mappingPacket) {
        IPacket localPrefixPacket = mappingPacket.getChild("localPrefix");
        IPacket destinationPrefixPacket = mappingPacket.getChild("destinationPrefix");

        NumberMapping numberMapping;
        // If either prefix child is absent, the entry still gives a mapping whose two phone
        // numbers have null country code and null national number. A list therefore keeps one
        // mapping per entry.
        if (localPrefixPacket != null && destinationPrefixPacket != null) {
            PhoneNumber localPrefix = new PhoneNumber(
                    localPrefixPacket.getAttribute("countryCode"),
                    localPrefixPacket.getAttribute("nationalNumber"));

            PhoneNumber destinationPrefix = new PhoneNumber(
                    destinationPrefixPacket.getAttribute("countryCode"),
                    destinationPrefixPacket.getAttribute("nationalNumber"));

            numberMapping = new NumberMapping(localPrefix, destinationPrefix);
        } else {
            numberMapping = new NumberMapping(new PhoneNumber(null, null),
                    new PhoneNumber(null, null));
        }
        return numberMapping;
    }

    public static String getId(IPacket packet) {
        return packet.getAttribute("id");
    }

    /**
     * Reads the version from "phonebookUpdate" when present and from "phonebook" otherwise.
     * Integer.parseInt throws NumberFormatException when the attribute is missing or not a decimal
     * integer.
     */
    public static int getPhonebookVersion(IncomingPacket iIncomingPacket) {
        int version;
        if (iIncomingPacket.hasChild("phonebookUpdate")) {
            version = Integer.parseInt(iIncomingPacket
                    .getChild("phonebookUpdate")
                    .getAttribute("version"));
        } else {
            version = Integer.parseInt(iIncomingPacket
                    .getChild("phonebook")
                    .getAttribute("version"));
        }
        return version;
    }
}
