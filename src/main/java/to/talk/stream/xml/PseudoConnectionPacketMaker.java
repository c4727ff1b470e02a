/*
 * Builds the opening tag of an XML client stream as a string. It fills a stream:stream packet with
 * namespace, client-version and credential attributes, serializes it with XMLUtils.toXml, then
 * cuts off the closing tag so the stream stays open for later stanzas.
 */
package to.talk.stream.xml;

import to.talk.stream.Credential;
import to.talk.stream.config.LoginConfig;
import to.talk.stream.packets.serverProxy.Packet;

public class PseudoConnectionPacketMaker
{
    private static final String STREAM_END = "</stream:stream>";


    public static String buildStreamHeader( String requestId, Credential credential,
                                            LoginConfig loginConfig )
    {
        Packet packet = new Packet( "stream:stream" );
        packet.putAttribute( "xmlns:stream", "http://etherx.jabber.org/streams" );
        packet.putAttribute( "xmlns", "jabber:client" );
        // User agent and app version are joined with no separator between them.
        packet.putAttribute( "x:ua", loginConfig.getUserAgent() + loginConfig.getAppVersion() );
        packet.putAttribute( "x:stream-id", requestId );
        packet.putAttribute( "x:current-version", loginConfig.getServerVersion() );
        packet.putAttribute( "x:features", "enable-groups-auto-enter,enable-vcard-roster-push-to-mrs" );
        packet.putAttribute( "x:user-jid", credential.getJidString() );
        packet.putAttribute( "x:client-ip", "0.0.0.0" );
        packet.putAttribute( "x:auth", credential.getEncodedCredential() );

        String token = credential.getToken();
        // A null or empty token is replaced by a fixed placeholder, so the meta-token attribute is
        // set on every header.
        packet.putAttribute( "x:meta-token", ( token == null || token.length() == 0 ) ?
                                             "somerandomstring" : token );

        // Drop the closing tag so only the opening stream header remains
        String xml = XMLUtils.toXml( packet );
        return xml.substring( 0, xml.length() - STREAM_END.length() );
    }
}
