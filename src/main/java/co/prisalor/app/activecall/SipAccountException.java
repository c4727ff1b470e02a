/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package co.prisalor.app.activecall;

public class SipAccountException extends RuntimeException{


    public SipAccountException(final String detailMessage) {
        super(detailMessage);
    }
}
