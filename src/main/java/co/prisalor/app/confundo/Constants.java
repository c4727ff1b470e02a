/*
 * Defines one constant holding the messaging service host address.
 */
package co.prisalor.app.confundo;

public class Constants {
    public static final String ADDRESS = "messaging.service.example";
}
