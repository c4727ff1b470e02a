/*
 * String constants naming the fields of the messages that are sent and received, such as events,
 * user states, filters, app version and OS.
 */
package co.prisalor.medusa.packets;

public class Stanza {

    public static final String EVENTS = "events";
    public static final String USER_EVENTS = "userEvents";
    public static final String USER_STATES = "userStates";
    public static final String FILTERS = "filters";
    public static final String STATES = "states";
    public static final String EMPTY_PAYLOAD = "emptyPayload";
    public static final String APP_VERSION = "appVersion";
    public static final String OS = "os";
    public static final String EVENT = "event";
    public static final String RESPONSES = "responses";

}
