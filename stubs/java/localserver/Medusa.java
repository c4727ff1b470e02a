// Stands in for the app's own backend: Medusa, the analytics sink. It keeps every event and user state
// it receives, so a test can see them (LocalServer.medusaEvents), and acks each packet.
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Medusa {
    final List<Map<String, String>> events = new ArrayList<>();
    final Map<String, Map<String, String>> states = new HashMap<>();

    Xml handle(Zeus.Account user, Xml query) {
        if (query.name.equals("userEvents")) {
            for (String list : new String[] {"events", "responses", "jsonEvents"}) {
                Xml section = query.child(list);
                for (Xml event : section == null ? new ArrayList<Xml>() : section.children) {
                    Map<String, String> fields = new LinkedHashMap<>();
                    for (Xml field : event.children) {
                        fields.put(field.name, field.text);
                    }
                    fields.put("guid", user.guid);
                    fields.put("list", list);
                    events.add(fields);
                }
            }
        } else if (query.name.equals("userStates") && query.child("states") != null) {
            Map<String, String> userStates = states.get(user.guid);
            if (userStates == null) {
                states.put(user.guid, userStates = new HashMap<>());
            }
            for (Xml state : query.child("states").children) {
                userStates.put(state.name, state.text);
            }
        } else {
            throw new IllegalArgumentException("medusa cannot do " + query.name);
        }
        return new Xml("emptyPayload");
    }
}
