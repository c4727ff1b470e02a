/*
 * Severity levels that each ILogger method takes.
 */
package co.dornevex.droid.logging;

public enum LOG_LEVEL {VERBOSE, DEBUG, INFO, WARN, ERROR}
