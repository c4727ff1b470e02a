/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package co.prisalor.pontus;

public class InviteMessageRetrievalFailedException extends Exception
{
    public InviteMessageRetrievalFailedException(String message)
    {
        super(message);
    }
}
