/*
 * Checked Throwable with a fixed message, so callers catch or declare it.
 */
package co.prisalor.atropos.exceptions;

public class InsufficientCapacityException extends Throwable {
    public InsufficientCapacityException() { super("Insufficient capacity exception"); }
}
