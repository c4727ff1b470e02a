/*
 * Checked exception that carries no message or fields of its own.
 */
package co.dornevex.droid.sipwrapper;

public class InvalidCallIdentifierException extends Exception {}
