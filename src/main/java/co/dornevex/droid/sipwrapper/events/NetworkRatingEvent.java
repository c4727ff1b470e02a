/*
 * Pairs a call identifier with a NetworkRating level, both fixed at construction; callers read the
 * level through getLevel.
 */
package co.dornevex.droid.sipwrapper.events;

public class NetworkRatingEvent {
    private final String callId;
    private final NetworkRating level;

    public NetworkRatingEvent(String callId, NetworkRating level) {
        this.callId = callId;
        this.level = level;
    }

    public NetworkRating getLevel() {
        return level;
    }
}
