/*
 * Creates JSON events; the three-argument form replaces the generated eventTs with the caller's
 * time and also stores value.
 */
package co.prisalor.medusa.events;

public class JsonEvent extends MedusaEvent{

    public JsonEvent(String eventName) {
        super(EventType.JSON, eventName);
    }

    public JsonEvent(String eventName, String value, long time) {
        this(eventName);
        parameters.put("eventTs", String.valueOf(time));
        parameters.put("value", value);
    }
}
