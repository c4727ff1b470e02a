/*
 * Builds the iq request packets that KuberClient sends. Each factory starts from createIqPacket,
 * which fills in the type, the to address and a fresh id. It then adds one child element that
 * names the request and carries its attributes, and wraps the iq in an OutgoingPacket. KuberClient
 * reads the id back to match replies.
 */
package co.prisalor.kuber;

import co.prisalor.utils.UniqueIdUtils;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class KuberPacketMaker {

    public static OutgoingPacket createInitialCreditPacket(String contactGuid, String countryCode) {
        IPacket iq = createIqPacket("get", contactGuid);
        // The caller's isoCode is sent as countryCode.
        IPacket initialCredit = new Packet("getInitialCreditAmount");
        initialCredit.putAttribute("countryCode", countryCode);
        iq.addChild(initialCredit);
        return new OutgoingPacket(iq);
    }

    public static OutgoingPacket createConversionRatePacket(String contactGuid,
                                                             String fromCurrency, String toCurrency) {
        IPacket iq = createIqPacket("get", contactGuid);
        IPacket conversionRate = new Packet("getConversionRate");
        conversionRate.putAttribute("fromCurrency", fromCurrency);
        conversionRate.putAttribute("toCurrency", toCurrency);
        iq.addChild(conversionRate);
        return new OutgoingPacket(iq);
    }

    public static OutgoingPacket createBalancePacket(String contactGuid, String currencyCode) {
        IPacket iq = createIqPacket("get", contactGuid);
        IPacket currentBalance = new Packet("getCurrentBalance");
        currentBalance.putAttribute("currencyCode", currencyCode);
        iq.addChild(currentBalance);
        return new OutgoingPacket(iq);
    }

    public static OutgoingPacket createAutoTopUpStatusPacket(String contactGuid) {
        IPacket iq = createIqPacket("get", contactGuid);
        iq.addChild(new Packet("getAutoTopUpStatus"));
        return new OutgoingPacket(iq);
    }

	public static OutgoingPacket createUserProfilePacket(String contactGuid) {
		IPacket iq = createIqPacket("get", contactGuid);
		iq.addChild(new Packet("getKuberUserProfile"));
		return new OutgoingPacket(iq);
	}

    public static OutgoingPacket createUpdateAutoTopUpPacket(String contactGuid, boolean enabled) {
        IPacket iq = createIqPacket("get", contactGuid);
        IPacket updateAutoTopUp = new Packet("updateAutoTopUpStatus");
        // The flag is sent as the text "true" or "false", in an iq of type get like every other
        // request here.
        updateAutoTopUp.putAttribute("enabled", String.valueOf(enabled));
        iq.addChild(updateAutoTopUp);
        return new OutgoingPacket(iq);
    }

    /**
     * Uses an anonymous Packet subclass whose instance initializer sets the attributes. The to
     * attribute joins the contact guid to ADDRESS with @, and id is a new UniqueIdUtils value on
     * each call, which KuberClient uses as its callback key.
     */
    private static IPacket createIqPacket(final String type, final String contactGuid) {
        return new Packet("iq") {{
            putAttribute("type", type);
            putAttribute("to", contactGuid + "@" + KuberClient.ADDRESS);
            putAttribute("id", UniqueIdUtils.generateId());
        }};

    }
}
