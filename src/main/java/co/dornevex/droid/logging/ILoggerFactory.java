/*
 * Supplies named loggers; LogFactoryWrapper passes every getLogger call to it.
 */
package co.dornevex.droid.logging;

public interface ILoggerFactory {

    ILogger getLogger(String name);
}
