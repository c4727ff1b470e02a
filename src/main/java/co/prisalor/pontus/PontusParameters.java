/*
 * Immutable references to a subdomain, an action element name and a map of attributes, which
 * createApplyPromotionPacket turns into a set request.
 */
package co.prisalor.pontus;

import java.util.Map;

public class PontusParameters
{
    public final String address;
    public final String action;
    public final Map<String, String> parameters;

    public PontusParameters(
        String address,
        String action,
        Map<String, String> parameters)
    {
        this.address = address;
        this.action = action;
        this.parameters = parameters;
    }
}
