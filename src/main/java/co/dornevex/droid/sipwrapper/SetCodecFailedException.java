/*
 * Throwable subclass with no message or cause; only its type signals the failure.
 */
package co.dornevex.droid.sipwrapper;

public class SetCodecFailedException extends Throwable
{
    public SetCodecFailedException()
    {
    }
}
