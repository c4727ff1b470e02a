/*
 * Checked exception that carries only the message supplied by the thrower.
 */
package co.dornevex.droid.sipwrapper;

public class AddAccountFailureException extends Exception
{
    public AddAccountFailureException(String message)
    {
        super(message);
    }
}
