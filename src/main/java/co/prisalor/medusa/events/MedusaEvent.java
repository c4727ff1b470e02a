/*
 * Holds an event as a type tag plus a string-to-string parameter map, which subclasses fill
 * directly and which is serialized with Gson and sent as packet children. Every new event gets a
 * strictly increasing eventTs drawn from one counter shared by the whole process.
 */
package co.prisalor.medusa.events;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MedusaEvent {

    @SerializedName(value = "parameters", alternate = "_parameters")
    final Map<String, String> parameters;

    @SerializedName(value = "eventType", alternate = "_eventType")
    private final EventType eventType;

    /**
     * updateAndGet is atomic, so concurrent constructors get distinct values: with last at 1000
     * and the clock at 1000 the next event gets 1001, and with the clock at 1005 it gets 1005.
     */
    private static final AtomicLong lastTimestamp = new AtomicLong();

    public MedusaEvent(EventType eventType, String name) {
        parameters = new HashMap<>();
        this.eventType = eventType;
        parameters.put("eventName", name);
        // "eventTs" doubles as the events table's primary key, so an event created in the same
        // millisecond as the one before takes the next millisecond.
        parameters.put("eventTs", String.valueOf(lastTimestamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()))));
    }

    public MedusaEvent addParameter(String key, Object value){
        parameters.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public String getTimestamp() {
        return parameters.get("eventTs");
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "MedusaEvent{" +
                "parameters=" + parameters +
                ", eventType=" + eventType +
                '}';
    }

    public enum EventType {
        ANALYTICS,
        RESPONSIVENESS,
        JSON
    }
}
