/*
 * Creates RESPONSIVENESS events that store the given time under the time key, separate from
 * eventTs; addParameter is rerouted so that chained calls keep the ResponsivenessEvent type.
 */
package co.prisalor.medusa.events;

public class ResponsivenessEvent extends MedusaEvent{

    public ResponsivenessEvent(String eventName, long time) {
        super(EventType.RESPONSIVENESS, eventName);
        parameters.put("time", String.valueOf(time));
    }

    @Override
    public MedusaEvent addParameter(String key, Object value) {
        return addResponsivenessParameter(key, value);
    }

    public ResponsivenessEvent addResponsivenessParameter(String key, Object value) {
        super.addParameter(key, value);
        return this;
    }
}
