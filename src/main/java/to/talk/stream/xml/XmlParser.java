/*
 * Parses an XML string into an IPacket tree with the JDK DOM parser, with DTDs refused and entity
 * expansion off. The root element becomes a packet whose name and namespace are split from the
 * qualified tag name, and attributes are copied as written, including xmlns declarations. An
 * element whose only child is text or CDATA gets that text. Otherwise each element child becomes a
 * child packet, and other nodes such as whitespace or comments are dropped. Any failure is
 * rethrown as XmlParsingException.
 */
package to.talk.stream.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class XmlParser
{
    private static final Pattern PATTERN = Pattern.compile( ":" );

    public static IPacket parse( String xmlContent ) throws to.talk.stream.xml.XmlParsingException
    {
        try {
            Node node = parseDocument( xmlContent );
            return toPacket( node );
        }
        catch( Exception ex ) {
            // Every exception, including runtime ones such as from a null input, becomes the same
            // XmlParsingException with no cause attached.
            throw new XmlParsingException( "Invalid Packet" );
        }
    }

    private static Node parseDocument( String xmlContent )
            throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse DTDs and entity expansion so incoming packets cannot pull in external entities
        try {
            // The catch lets a parser that lacks this feature carry on, relying only on the
            // entity-expansion setting.
            factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
        }
        catch( ParserConfigurationException ignored ) {
        }
        factory.setExpandEntityReferences( false );
        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
        InputSource source = new InputSource();
        source.setCharacterStream( new StringReader( xmlContent ) );

        org.w3c.dom.Document document = documentBuilder.parse( source );
        // The document element is the root, even when a comment or processing instruction
        // comes before it.
        return document.getDocumentElement();
    }

    private static IPacket toPacket( Node node )
    {
        IPacket packet = null;
        // Non-element nodes yield null and are dropped by addChildren.
        if( node.getNodeType() == Node.ELEMENT_NODE ) {
            packet = new Packet( getLocalName( node ) );
            packet.setNamespace( getPrefix( node ) );

            if( node.hasAttributes() ) {
                addAttributes( (Element) node, packet );
            }

            if( node.hasChildNodes() ) {
                if( hasSingleTextChild( node ) ) {
                    packet.setText( node.getFirstChild().getNodeValue() );
                }
                else {
                    addChildren( node, packet );
                }
            }
        }
        return packet;
    }

    private static String getLocalName( Node node )
    {
        String name = node.getNodeName();
        if( name.contains( ":" ) ) {
            // The name is split on every colon but only the second part is kept, e.g.
            // "stream:stream" gives "stream".
            String[] split = PATTERN.split( name );
            return split[1];
        }
        else {
            return name;
        }
    }

    private static String getPrefix( Node node )
    {
        String name = node.getNodeName();
        if( name.contains( ":" ) ) {
            String[] split = PATTERN.split( name );
            // The part before the first colon is the prefix, e.g. "stream:features" gives
            // "stream"; a name without a colon gets a null namespace, which XMLUtils writes with
            // no prefix.
            return split[0];
        }
        else {
            return null;
        }
    }

    private static void addChildren( Node node, IPacket packet )
    {
        NodeList children = node.getChildNodes();

        for( int i = 0; i < children.getLength(); i++ ) {
            IPacket child = toPacket( children.item( i ) );
            if( child != null ) {
                packet.addChild( child );
            }
        }
    }

    private static void addAttributes( Element element, IPacket packet )
    {
        NamedNodeMap attrs = element.getAttributes();

        for( int i = 0; i < attrs.getLength(); i++ ) {
            packet.putAttribute( attrs.item( i ).getNodeName(),
                                 attrs.item( i ).getNodeValue() );
        }
    }

    private static boolean hasSingleTextChild( Node node )
    {
        NodeList children = node.getChildNodes();
        // Exactly one child is required, so text that sits beside an element or a comment goes to
        // addChildren, and only the element children are kept.
        return children.getLength() == 1
               && ( node.getFirstChild().getNodeType() == Node.TEXT_NODE
                    || node.getFirstChild().getNodeType() == Node.CDATA_SECTION_NODE );
    }
}
