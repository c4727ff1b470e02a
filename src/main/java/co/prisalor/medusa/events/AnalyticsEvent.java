/*
 * Creates ANALYTICS events that always carry t=event, plus ec when a category is given;
 * addParameter is rerouted so that chained calls keep the AnalyticsEvent type.
 */
package co.prisalor.medusa.events;

public class AnalyticsEvent extends MedusaEvent{

    public AnalyticsEvent(String eventName) {
        this(null, eventName);
    }

    public AnalyticsEvent(String eventCategory, String eventName) {
        super(EventType.ANALYTICS, eventName);
        // A null category leaves ec out entirely rather than storing the string null.
        if (eventCategory != null) {
            parameters.put("ec", eventCategory);
        }
        parameters.put("t", "event");
    }

    @Override
    public MedusaEvent addParameter(String key, Object value) {
        return addAnalyticsParameter(key, value);
    }

    public AnalyticsEvent addAnalyticsParameter(String key, Object value) {
        super.addParameter(key, value);
        return this;
    }
}
