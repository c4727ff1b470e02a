/*
 * Thrown when a registration-status reply says not_registered; extends Throwable directly.
 */
package co.dornevex.apollo;

public class UnknownUserException extends Throwable {
    public UnknownUserException() {
        super("User not found");
    }
}
