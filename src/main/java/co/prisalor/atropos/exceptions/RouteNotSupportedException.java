/*
 * Checked Throwable with a fixed message that callers must catch or declare.
 */
package co.prisalor.atropos.exceptions;

public class RouteNotSupportedException extends Throwable {
    public RouteNotSupportedException() {
        super("Route not supported");
    }
}
