/*
 * Turns raw XML from a server stream into packets and publishes them as events. parse first treats
 * the content as one complete element. If that fails, it appends a stream end tag and dispatches
 * the wrapper's children. If that also fails, it prepends a stream start tag, dispatches the
 * children and then fires a disconnect. Auth-success packets are held per stream id until a bind
 * result arrives, which is then reported as a new or a reclaimed stream.
 */
package to.talk.stream.xml;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.event.Event;

import java.util.HashMap;

import to.talk.stream.objects.LoginError;
import to.talk.stream.packets.IncomingXML;
import to.talk.stream.packets.StreamAuthResult;
import to.talk.stream.packets.StreamFailureInfo;
import to.talk.stream.packets.serverProxy.IPacket;

public class XmlPacketParser
{
    private static final String LOG_TAG = XmlPacketParser.class.getSimpleName();

    private static final String STREAM_START = "<stream:stream>";
    private static final String STREAM_END   = "</stream:stream>";

    /**
     * Maps stream id to its pending auth-success packet; an entry lives from auth success until
     * the matching bind result removes it.
     */
    private final HashMap<String, IPacket> authResultMap = new HashMap<String, IPacket>();

    public Event<StreamAuthResult> onStreamAdded = new Event<StreamAuthResult>( "on-stream-added" );
    public Event<String> onStreamReclaimed = new Event<String>( "on-stream-reclaimed" );

    public Event<String> onStreamLost = new Event<String>( "on-stream-lost" );
    public Event<StreamFailureInfo> onStreamFailed = new Event<StreamFailureInfo>( "on-stream-failed" );

    public Event<String> onStreamDisconnected = new Event<String>( "on-stream-disconnected" );

    public Event<IncomingXML> onStreamPacketReceived = new Event<IncomingXML>( "on-stream-packet" );

    /**
     * Results reach callers only through the events; every path that completes returns null.
     */
    public IPacket parse( String streamId, String xmlContent )
    {
        try {
            IPacket packet = XmlParser.parse( xmlContent );
            dispatchPacket( packet, streamId );
            return null;
        }
        catch( XmlParsingException e ) {
            parseWithFallback( xmlContent, streamId );
        }
        return null;
    }

    private void parseWithFallback( String xmlContent, String streamId )
    {
        try {
            parseChildren( xmlContent, streamId );
        }
        catch( XmlParsingException e ) {
            parseOrLog( xmlContent, streamId );
        }
    }

    private void parseChildren( String xmlContent, String streamId ) throws XmlParsingException
    {
        // Appending the end tag completes content that opened a stream, e.g. "<stream:stream
        // ...><a/>" becomes a whole document whose children are dispatched, but not the wrapper
        // itself.
        IPacket packet = XmlParser.parse( xmlContent + STREAM_END );

        for( IPacket child : packet.getChildren() ) {
            dispatchPacket( child, streamId );
        }
    }

    private void parseOrLog( String xmlContent, String streamId )
    {
        try {
            parseStreamBody( xmlContent, streamId );
        }
        catch( XmlParsingException e ) {
            WiccaLogger.warn( LOG_TAG, "Couldn't parse DoorPacket = {}" + xmlContent );
        }
    }

    private void parseStreamBody( String xmlContent, String streamId )
            throws XmlParsingException
    {
        // Prepending the start tag covers content that ends the stream, e.g.
        // "<a/></stream:stream>"; because the end tag was present, a disconnect follows the
        // children.
        IPacket packet = XmlParser.parse( STREAM_START + xmlContent );
        for( IPacket child : packet.getChildren() ) {
            dispatchPacket( child, streamId );
        }

        notifyDisconnected( streamId );
    }

    private void notifyDisconnected( String streamId )
    {
        onStreamDisconnected.fire( streamId );
    }

    private void dispatchPacket( IPacket packet, String streamId )
    {
        // Every packet passes all four handlers, each checking for its own element, and is then
        // published whether or not any handler matched.
        handleAuthSuccess( packet, streamId );
        handleFailure( packet, streamId );
        handleGarbledSession( packet, streamId );
        handleBindResult( packet, streamId );

        onStreamPacketReceived.fire( new IncomingXML( packet, streamId ) );
    }

    private void handleGarbledSession( IPacket packet, String streamId )
    {
        String name = packet.getName();
        if( "garbled-session".equals( name ) ) {
            WiccaLogger.warn( LOG_TAG, "Received Garbled Session for stream id = {}" + streamId );
            onStreamLost.fire( streamId );
        }
    }

    private void handleFailure( IPacket packet, String streamId )
    {
        String name = packet.getName();
        String namespace = packet.getAttribute( "xmlns" );
        // Only a failure in the SASL namespace is reported; other failure elements are just
        // published as packets.
        if( "failure".equals( name ) && "urn:ietf:params:xml:ns:xmpp-sasl".equals( namespace ) ) {
            onStreamFailed.fire( new StreamFailureInfo( streamId, buildLoginError( packet ) ) );
        }
    }

    private void handleAuthSuccess( IPacket packet, String streamId )
    {
        String name = packet.getName();
        if( "auth-success".equals( name ) ) {
            WiccaLogger.debug( LOG_TAG, "Auth_success" );
            authResultMap.put( streamId, packet );
        }
    }

    private void handleBindResult( IPacket packet, String streamId )
    {
        if( isBindResult( packet ) ) {
            // With a stored auth-success, the meta-token child's text is reported as a new stream
            // and the entry is removed, so a later bind on the same id counts as reclaimed.
            if( authResultMap.containsKey( streamId ) ) {
                IPacket authSuccess = authResultMap.get( streamId );
                // Bind is succesful
                String metaToken = authSuccess.getChild( "meta-token" ).getText();
                WiccaLogger.debug( LOG_TAG, "Bind Success" );
                authResultMap.remove( streamId );
                onStreamAdded.fire( new StreamAuthResult( streamId, metaToken ) );
            }
            else {
                onStreamReclaimed.fire( streamId );
            }
        }
    }

    private static LoginError buildLoginError( IPacket packet )
    {
        LoginError error = new LoginError();
        if( hasTemporaryFailure( packet ) ) {
            // The retry-after text is trimmed, parsed and divided by 1000 with truncation, e.g.
            // "2500" gives 2 seconds; a non-numeric value throws NumberFormatException.
            String timeout = packet.getChild( "temporary-auth-failure" ).getAttribute( "retry-after" ).trim();
            // retry-after is given in milliseconds
            int temPeriod = Integer.parseInt( timeout ) / 1000;
            error.setReason( LoginError.LoginFailureReason.TEMP_AUTH_FAILURE );
            error.setRetrialPeriod( temPeriod );
        }
        else {
            // Any SASL failure without a temporary-auth-failure child is treated as invalid
            // credentials.
            error.setReason( LoginError.LoginFailureReason.INVALID_CREDS );
        }

        return error;
    }

    private static boolean hasTemporaryFailure( IPacket packet )
    {
        return packet.hasChild( "temporary-auth-failure" );
    }

    public static boolean isBindResult( IPacket packet )
    {
        // Both result and set iq types with a bind child match, e.g. <iq type='set'><bind/></iq>;
        // any other type does not.
        return "iq".equals( packet.getName() )
               && packet.hasChild( "bind" )
               && ( packet.isAttributeEqual( "type", "result" )
                    || packet.isAttributeEqual( "type", "set" ) );
    }


}
