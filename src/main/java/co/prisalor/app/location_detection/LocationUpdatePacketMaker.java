/*
 * Builds the location update stanza for the server: an iq of type get, sent from the user's
 * address to the same local part at the location domain. Its userStates/states child carries
 * latitude, longitude and the country code as text elements.
 */
package co.prisalor.app.location_detection;

import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class LocationUpdatePacketMaker {

    public static final String LOCATION_APP_DOMAIN = "locations.example";

    public static OutgoingPacket createLocationUpdatePacket(String from, double latitude, double longitude, String isoCountry) {
        String to = from.split("@")[0] + "@" + LOCATION_APP_DOMAIN;

        Packet iq = new Packet("iq");
        iq.putAttribute("xmlns", "jabber:client");
        // A fresh id is generated on each call, so two packets built for the same fix still
        // differ.
        iq.putAttribute("id", UniqueIdUtils.generateId());
        iq.putAttribute("type", "get");
        iq.putAttribute("from", from);
        iq.putAttribute("to", to);

        Packet userStates = new Packet("userStates");
        Packet states = new Packet("states");

        Packet latitudePacket = new Packet("latitude");
        latitudePacket.setText(String.valueOf(latitude));
        states.addChild(latitudePacket);

        Packet longitudePacket = new Packet("longitude");
        longitudePacket.setText(String.valueOf(longitude));
        states.addChild(longitudePacket);

        Packet countryPacket = new Packet("user_current_country");
        countryPacket.setText(isoCountry);
        states.addChild(countryPacket);

        userStates.addChild(states);
        iq.addChild(userStates);

        return new OutgoingPacket(iq);
    }

}
