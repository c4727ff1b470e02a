/*
 * Builds outgoing request packets: each factory wraps one action element in an iq element
 * addressed to the user's address at a subdomain of the configured app domain, then returns it as
 * an OutgoingPacket. Every request except the apply-promotion one is a get to the pontus
 * subdomain. Apply-promotion is a set whose subdomain and action name come from a
 * PontusParameters. All methods are static and share only the domain read from config.
 */
package co.prisalor.pontus;

import co.prisalor.config.AppConfig;
import co.prisalor.utils.UniqueIdUtils;

import java.util.Locale;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class PontusPacketMaker
{
    public static final String PONTUS = "pontus";
    /**
     * Read once when the class loads; a null value would show up as "null" in every to address.
     */
    public static final String APP_DOMAIN = AppConfig.getProperty("app.domain");
    public static OutgoingPacket createConstantsPacket(String address, String countryCode)
    {
        IPacket packet = createIqPacket("get", address, PONTUS);

        IPacket getPontusPacket = new Packet("getPontusConstants");
        getPontusPacket.putAttribute("country", countryCode);

        packet.addChild(getPontusPacket);

        return new OutgoingPacket(packet);
    }
    public static OutgoingPacket createPromotionPacket(
        String address)
    {
        IPacket packet = createIqPacket("get", address, PONTUS);

        IPacket getPontusPacket = new Packet("getPromotion");

        packet.addChild(getPontusPacket);

        return new OutgoingPacket(packet);
    }
    public static OutgoingPacket createApplyPromotionPacket(
        String address,
        PontusParameters parameters)
    {
        // parameters.address is the subdomain here, not the user; e.g. user "bob" and subdomain
        // "promo" give to = bob@promo.<app domain>.
        IPacket packet = createIqPacket("set", address, parameters.address);

        IPacket action = new Packet(parameters.action);

        // Each map entry becomes an attribute on the action element; the map must be non-null, and
        // an empty map yields a bare action element.
        for(String key : parameters.parameters.keySet())
        {
            action.putAttribute(key, parameters.parameters.get(key));
        }

        packet.addChild(action);

        return new OutgoingPacket(packet);
    }
    public static OutgoingPacket createInviteMessagePacket(
        Medium medium,
        String address,
        Locale locale,
        boolean isPeerToPeerInvite)
    {
        IPacket packet = createIqPacket("get", address, PONTUS);

        IPacket action = new Packet("getInviteMessage");

        // Joins language and country with a hyphen, e.g. en-US; a locale with no country gives
        // "en-".
        String locString = locale.getLanguage() + "-" + locale.getCountry();
        action.putAttribute("locale", locString);
        action.putAttribute("medium", medium.getKey());

        // The type attribute is only added for peer-to-peer invites and is left off otherwise.
        if(isPeerToPeerInvite) action.putAttribute("type", "p2p");

        packet.addChild(action);

        return new OutgoingPacket(packet);
    }

    private static IPacket createIqPacket(
        final String type,
        final String address,
        final String subDomain
    )
    {
        // An anonymous subclass with an instance initializer sets the attributes during
        // construction; the parameters are final so the initializer can capture them.
        return new Packet("iq")
        {
            {
                putAttribute("type", type);
                putAttribute("to", address + "@" + subDomain + "." + APP_DOMAIN);
                // Each call gets a new id from UniqueIdUtils.
                putAttribute("id", UniqueIdUtils.generateId());
            }
        };
    }

    public static OutgoingPacket createAllOffersPacket(String address)
    {
        IPacket packet = createIqPacket("get", address, PONTUS);

        IPacket getOfferPacket = new Packet("getAllOffers");
        // Every all-offers request carries this flag as the string "true".
        getOfferPacket.putAttribute("fetchSupersonicOffers", "true");
        packet.addChild(getOfferPacket);

        return new OutgoingPacket(packet);
    }
}
