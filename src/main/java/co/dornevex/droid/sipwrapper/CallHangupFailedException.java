/*
 * Throwable subclass holding a message; a catch of Exception does not catch it.
 */
package co.dornevex.droid.sipwrapper;

public class CallHangupFailedException extends Throwable
{
    public CallHangupFailedException(String message)
    {
        super(message);
    }
}
