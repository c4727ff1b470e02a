/*
 * Checked Throwable with a fixed message and no cause, so callers catch or declare it.
 */
package co.prisalor.atropos.exceptions;

public class CallInProgressException extends Throwable {
	public CallInProgressException() {
		super("Call in progress exception");
	}
}
