package co.dornevex.psip;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.psip.manager.SIPAccountManager;

public class CallAddressCalculator {

  private static final String SIP_URI_PREFIX = "sip:";

  private static final String LOGTAG = CallAddressCalculator.class.getSimpleName();

  private static final ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

  private SIPAccountManager accountManager;

  private PJEndpoint endpoint;

  /**
   * Turns "sip:host:port" or "host:port" into an address; the port follows the last colon, so an
   * IPv6 host keeps its own. It returns null for null input, a missing colon or a port that is not
   * a number.
   */
  public static TransportEndpointAddress parseAddress(final String string) {

    TransportEndpointAddress address = null;
    if (null != string) {

      String uri = string;
      // The length check keeps a bare "sip:" as it is, because splitting it would leave no element
      // at index 1.
      if (string.startsWith(SIP_URI_PREFIX) && string.length() > SIP_URI_PREFIX.length()) {

        uri = string.split(SIP_URI_PREFIX)[1];

      }

      if (uri.contains(":")) {

        String host = uri.substring(0, uri.lastIndexOf(':'));
        String port = uri.substring(uri.lastIndexOf(':') + 1);

        try {

          address = new TransportEndpointAddress(host, Integer.parseInt(port));

        } catch (NumberFormatException nfe) {

          // not a numeric port, the address stays null

        }

      }

    }

    return address;

  }

}
