/*
 * Checked Throwable with a fixed message, so callers must catch or declare it.
 */
package co.prisalor.atropos.exceptions;

public class AtroposException extends Throwable {
    public AtroposException() {
        super("Atropos exception");
    }

}
