/*
 * Checked exception that adds nothing to Exception.
 */
package co.prisalor.zeus.exceptions;

public class InvalidSessionException extends Exception {
}
