/*
 * Builds SIPCall objects whose local side is the user URI of the current account from
 * IAccountService. It also pulls the user part out of SIP endpoint strings.
 */
package co.prisalor.app.activecall;

import co.prisalor.app.activecall.contracts.IAccountService;
import co.dornevex.droid.sipwrapper.SIPCall;

public class SipEndpointUtil {

    private static final String P2P_SUFFIX = "-p2p";
    private static final String SIP = "sip:";
    private static final String VOIP_USER_URI = "voodoo";
    private static final String AT = "@";
    private static final String DOMAIN = "voodoo.com;transport=TCP";

    private final IAccountService accountService;

    public SipEndpointUtil(IAccountService accountService) {
        this.accountService = accountService;
    }

    /**
     * Every number goes to the same fixed remote endpoint; the dialed number is passed separately
     * to SIPCall.
     */
    public SIPCall createCall(final String numbeToDial) {
        String localUserName = getAccountUsername(accountService);
        String remoteEndPoint = SIP + VOIP_USER_URI + AT + DOMAIN;

        return new SIPCall(localUserName, remoteEndPoint, numbeToDial);
    }

    /**
     * The remote URI embeds the peer's id. For example, userId "abc" gives "sip:abc-p2p@" followed
     * by DOMAIN, with callId passed along.
     */
    public SIPCall createP2pCall(String userId, String callId) {
        String localUserName = getAccountUsername(accountService);
        String remoteEndpoint = SIP + userId + P2P_SUFFIX + AT + DOMAIN;
        return new SIPCall(localUserName, remoteEndpoint, callId);

    }


    private static String getAccountUsername(final IAccountService accountService) {
        return accountService.getAccount().getUserURI();
    }

    /**
     * Strips a leading "sip:", then keeps the text before the first "@". For example,
     * "sip:bob@host" and "bob@host" both give "bob", and a string without "@" is returned whole.
     */
    public String extractUserPart(String sipEndpoint){

        if(sipEndpoint.startsWith("sip:")){
            sipEndpoint = sipEndpoint.split("sip:")[1];
        }

        return sipEndpoint.split("@")[0];
    }



}
