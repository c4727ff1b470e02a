/*
 * Throwable subclass with a message; a catch of Exception does not catch it.
 */
package co.dornevex.droid.sipwrapper;

public class DTMFDialFailedException extends Throwable
{
    public DTMFDialFailedException(String message)
    {
        super(message);
    }
}
