/*
 * Throwable subclass carrying a message; a catch of Exception does not catch it.
 */
package co.dornevex.droid.sipwrapper;

public class InitFailureException extends Throwable
{
    public InitFailureException(String message)
    {
        super(message);
    }
}
