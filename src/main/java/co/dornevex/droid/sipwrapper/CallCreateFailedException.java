/*
 * Throwable subclass with a message; a catch of Exception does not catch it.
 */
package co.dornevex.droid.sipwrapper;

public class CallCreateFailedException extends Throwable
{
    public CallCreateFailedException(String message)
    {
        super(message);
    }
}
