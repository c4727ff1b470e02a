/*
 * Checked Throwable with a fixed message that callers must catch or declare.
 */
package co.prisalor.atropos.exceptions;

public class InsufficientBalanceException extends Throwable {
    public InsufficientBalanceException() { super("Insufficient balance exception"); }
}
