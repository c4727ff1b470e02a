/*
 * Checked exception signalling that XML content could not be parsed into a packet.
 */
package to.talk.stream.xml;

public class XmlParsingException extends Exception
{
    public XmlParsingException( String message )
    {
        super( message );
    }
}
