/*
 * Serializes an IPacket tree to an XML string by recursive descent. Each packet writes its open
 * tag with attributes, then its escaped text, then each child in order, then its close tag. Tags
 * carry the packet's namespace as a prefix when one is set. Attribute values are single-quoted and
 * escaped with Guava's attribute escaper, and text uses the content escaper. Null children are
 * logged and skipped rather than failing the document.
 */
package to.talk.stream.xml;

import co.prisalor.logging.WiccaLogger;

import com.google.common.xml.XmlEscapers;

import java.util.Map;

import to.talk.stream.packets.serverProxy.IPacket;

public class XMLUtils
{
    private static final char START_TAG = '<';
    private static final char END_TAG   = '>';
    private static final char SLASH     = '/';
    private static final char SPACE     = ' ';
    private static final char EQUALS    = '=';
    private static final char QUOTE     = '\'';

    private static final String LOG_TAG = XMLUtils.class.getSimpleName();

    public static String toXml( IPacket packet )
    {
        StringBuilder document = new StringBuilder();
        // A null root throws NullPointerException with a message before anything is written.
        if( packet == null ) {
            throw new NullPointerException( "packet is null" );
        }
        appendPacket( document, packet );
        return document.toString();
    }

    private static void appendPacket( StringBuilder document, IPacket packet )
    {
        // Empty elements are never self-closed: a packet with no text or children still yields a
        // pair such as <a></a>.
        appendOpenTag( document, packet );
        appendBody( document, packet );
        appendCloseTag( document, packet );

    }

    private static void appendOpenTag( StringBuilder document, IPacket packet )
    {
        document.append( START_TAG );
        String prefix = packet.getNamespace();
        if( prefix != null && !prefix.equals( "" ) ) {
            document.append( prefix ).append( ':' );
        }

        document.append( packet.getName() );
        appendAttributes( document, packet.getAttributes() );
        document.append( END_TAG );
    }

    private static void appendAttributes( StringBuilder document, Map<String, String> attributes )
    {
        for( Map.Entry<String, String> entry : attributes.entrySet() ) {
            document.append( SPACE ).append( entry.getKey() );
            // The escaper turns quotes, angle brackets and ampersands into entities, so a value
            // cannot end the single-quoted attribute early.
            document.append( EQUALS ).append( QUOTE )
                    .append( XmlEscapers.xmlAttributeEscaper().escape( entry.getValue() ) )
                    .append( QUOTE );
        }
    }

    private static void appendBody( StringBuilder document, IPacket packet )
    {
        String body = packet.getText();
        if( body != null ) {
            document.append( XmlEscapers.xmlContentEscaper().escape( body ) );
        }

        for( IPacket childPacket : packet.getChildren() ) {
            if( childPacket != null ) {
                appendPacket( document, childPacket );
            } else {
                WiccaLogger.debug( LOG_TAG, packet.getName() + " has a null child" );
            }
        }
    }

    private static void appendCloseTag( StringBuilder document, IPacket packet )
    {
        document.append( START_TAG ).append( SLASH );

        // This prefix test matches the one in appendOpenTag, so open and close tags always agree
        // and an empty prefix is left out of both.
        String prefix = packet.getNamespace();
        if( prefix != null && prefix.length() > 0 ) {
            document.append( prefix ).append( ':' );
        }

        document.append( packet.getName() )
                .append( END_TAG );
    }
}
