/*
 * Pairs analytics and responsiveness events in two lists. The constructor copies both inputs into
 * new synchronized lists, so later changes to the caller's lists are not seen, and single adds and
 * removes on these fields are thread-safe.
 */
package co.prisalor.medusa.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Events {
    public final List<AnalyticsEvent> analyticsEvents;
    public final List<ResponsivenessEvent> responsivenessEvents;

    public Events(List<AnalyticsEvent> analyticsEvents, List<ResponsivenessEvent> responsivenessEvents) {
        this.analyticsEvents = Collections.synchronizedList(new ArrayList<AnalyticsEvent>());
        this.responsivenessEvents = Collections.synchronizedList(new ArrayList<ResponsivenessEvent>());

        this.analyticsEvents.addAll(analyticsEvents);
        this.responsivenessEvents.addAll(responsivenessEvents);
    }

    /**
     * Sum of both lists. Each size is read separately, so concurrent changes can make the total
     * mix two moments.
     */
    public int size() {
        return analyticsEvents.size() + responsivenessEvents.size();
    }
}
