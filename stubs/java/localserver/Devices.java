// Stands in for the app's own backend: the location reports (locations.example) and the Raven push
// tokens (setPushToken), both accepted and kept per user.
package localserver;

import java.util.HashMap;
import java.util.Map;

final class Devices {
    final Map<String, Map<String, String>> locations = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();

    Xml location(Zeus.Account user, Xml query) {
        Xml states = query.child("states");
        if (!query.name.equals("userStates") || states == null) {
            throw new IllegalArgumentException("locations cannot do " + query.name);
        }
        Map<String, String> location = new HashMap<>();
        for (Xml state : states.children) {
            location.put(state.name, state.text);
        }
        locations.put(user.guid, location);
        return null;
    }

    Xml pushToken(Zeus.Account user, Xml query) {
        pushTokens.put(user.guid, query.attr("token"));
        return null;
    }
}
