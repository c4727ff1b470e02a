package co.prisalor.medusa.events;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Every event keeps "eventName" and "eventTs" in its parameters; all values are strings, and Gson
 * persists this map and the type.
 */
public class MedusaEvent {

    /**
     * The alternate names let Gson read JSON written under the underscored field names as well.
     */
    @SerializedName(value = "parameters", alternate = "_parameters")
    final Map<String, String> parameters;

    @SerializedName(value = "eventType", alternate = "_eventType")
    private final EventType eventType;

    public MedusaEvent(EventType eventType, String name) {
        parameters = new HashMap<>();
        this.eventType = eventType;
        parameters.put("eventName", name);
        // "eventTs" doubles as the events table's primary key, so two events created in the same
        // millisecond collide on insert.
        parameters.put("eventTs", String.valueOf(System.currentTimeMillis()));
    }

    public MedusaEvent addParameter(String key, Object value){
        // A null value is stored as the string "null", and reserved keys such as "eventTs" can be
        // overwritten.
        parameters.put(key, String.valueOf(value));
        return this;
    }

    public Map<String, String> getParameters() {
        // Read-only view; subclasses write through the package-visible field instead.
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
