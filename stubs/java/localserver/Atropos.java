// Stands in for the app's own backend: Atropos, call initiation. It records call-back and conference
// requests (over the door or signed HTTP) and answers with their expiry, or with the error for a low
// balance, a call in progress, a caller's country without pool numbers or a full server; the app then
// reports the call-back it received, and the recorded calls make up the call count and history and
// take the user's rating of a call.
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Atropos {
    static final String ADDRESS = "atropos." + LocalServer.APP_DOMAIN;
    /** Call-backs waiting to ring at once, over all users. */
    private static final int CAPACITY = 10;

    static final class Call {
        final String id;
        final Phone caller;
        final List<Phone> destinations;
        final long requestedAt = System.currentTimeMillis();
        final int expirySeconds;
        boolean calledBack;
        /** The rating the user gave the call, then the remarks; empty until feedback comes. */
        final List<String> feedback = new ArrayList<>();

        Call(String id, Phone caller, List<Phone> destinations) {
            this.id = id;
            this.caller = caller;
            this.destinations = destinations;
            this.expirySeconds = 45 + 15 * destinations.size();
        }

        boolean waiting() {
            return !calledBack && System.currentTimeMillis() < requestedAt + expirySeconds * 1000L;
        }
    }

    private final Map<String, List<Call>> calls = new HashMap<>();

    private List<Call> calls(Zeus.Account user) {
        List<Call> list = calls.get(user.guid);
        if (list == null) {
            calls.put(user.guid, list = new ArrayList<>());
        }
        return list;
    }

    private static List<Call> reversed(List<Call> calls) {
        List<Call> reversed = new ArrayList<>(calls);
        java.util.Collections.reverse(reversed);
        return reversed;
    }

    List<String> feedback(Zeus.Account user) {
        List<String> feedback = new ArrayList<>();
        for (Call call : calls(user)) {
            feedback = call.feedback.isEmpty() ? feedback : call.feedback;
        }
        return new ArrayList<>(feedback);
    }

    /** The recorded call, or the name of the error the app maps to an exception. */
    Object initiate(Zeus.Account user, String callId, Phone caller, List<Phone> destinations) {
        if (callId == null || caller == null || destinations.isEmpty() || destinations.contains(null)
                || ConMan.poolNumbers(caller.cc).isEmpty()) {
            return "InsufficientRouteInfoException";
        }
        for (Call call : calls(user)) {
            if (call.waiting()) {
                return "CallInProgressException";
            }
        }
        int waiting = 0;
        for (List<Call> list : calls.values()) {
            for (Call call : list) {
                waiting += call.waiting() ? 1 : 0;
            }
        }
        if (waiting >= CAPACITY) {
            return "InsufficientCapacityException";
        }
        float perMinute = 0;
        for (Phone destination : destinations) {
            perMinute += LocalServer.conman.price(user, destination, "callBack");
        }
        if (LocalServer.kuber.balance(user) < perMinute) {
            return "LowBalanceException";
        }
        Call call = new Call(callId, caller, destinations);
        calls(user).add(call);
        return call;
    }

    /** Pushes the ringing call-back to the user's stream and returns the pool number it comes from. */
    String ring(Zeus.Account user) {
        List<Call> list = calls(user);
        Phone caller = list.isEmpty() ? user.primary().phone : list.get(list.size() - 1).caller;
        List<Phone> pool = ConMan.poolNumbers(caller.cc);
        if (pool.isEmpty()) {
            throw new IllegalArgumentException("no pool numbers for +" + caller.cc);
        }
        LocalServer.door.push(user, ADDRESS, new Xml("incomingCall"));
        return pool.get(0).toString();
    }

    Xml handle(Zeus.Account user, Xml query) {
        switch (query.name) {
            case "initiateCall":
            case "initiateConfCall": {
                List<Phone> destinations = new ArrayList<>();
                Xml many = query.child("destinationNumbers");
                for (Xml destination : many != null ? many.children : query.children) {
                    if (destination.name.equals("destinationNumber")) {
                        destinations.add(Phone.parse(destination.attr("phoneNumber")));
                    }
                }
                Xml caller = query.child("callerNumber");
                Object result = initiate(user, query.attr("callId"), caller == null ? null : Phone.parse(caller.attr("phoneNumber")), destinations);
                if (result instanceof String) {
                    return new Xml((String) result);
                }
                Call call = (Call) result;
                return new Xml("callDetails").attr("callId", call.id).attr("likelyTimeToExpire", call.expirySeconds);
            }
            case "callBackReceived":
                for (Call call : calls(user)) {
                    if (call.id.equals(query.attr("callId"))) {
                        call.calledBack = true;
                        return new Xml("empty");
                    }
                }
                return new Xml("AtroposException");
            case "getNumberOfCallsForAUser": {
                int count = 0;
                for (Call call : calls(user)) {
                    count += call.calledBack ? 1 : 0;
                }
                // The app counts any answer but the word "zero" as a first call made.
                return new Xml("numberOfCallsResponse").attr("callCount", count == 0 ? "zero" : String.valueOf(count));
            }
            case "getCallHistory": {
                // The calls to the asked number, newest first.
                Phone number = Phone.parse(query.attr("phoneNumber"));
                Xml data = new Xml("data");
                for (Call call : reversed(calls(user))) {
                    if (number != null && !call.destinations.contains(number)) {
                        continue;
                    }
                    Xml entry = new Xml("x").add(new Xml("callId").text(call.id)).add(new Xml("epochTime").text(call.requestedAt))
                            .add(new Xml("status").text(call.calledBack ? "completed" : "init_failed"));
                    if (call.calledBack) {
                        entry.add(new Xml("duration").text(0)).add(new Xml("cost").text(0));
                    }
                    data.add(entry.add(new Xml("callFlow").text(call.destinations.size() > 1 ? "conference" : "callBack"))
                            .add(new Xml("direction").text("outgoing")));
                }
                return new Xml("callHistory").add(data);
            }
            case "postFeedback":
                for (Call call : calls(user)) {
                    if (call.id.equals(query.attr("callId"))) {
                        call.feedback.clear();
                        call.feedback.add(query.attr("rating"));
                        for (Xml remark : query.children) {
                            call.feedback.add(remark.text);
                        }
                        return new Xml("empty");
                    }
                }
                return new Xml("AtroposException");
            default:
                throw new IllegalArgumentException("atropos cannot do " + query.name);
        }
    }

    /** POST initiateCall/{guid}/ and initiateConfCall/{guid}, already checked to be signed by that user. */
    Web.Reply http(Zeus.Account user, Map<String, Object> body) {
        List<Phone> destinations = new ArrayList<>();
        List<?> many = body.get("destinationNumbers") instanceof List ? (List<?>) body.get("destinationNumbers") : null;
        for (Object destination : many != null ? many : java.util.Collections.singletonList(body.get("destinationNumber"))) {
            destinations.add(destination instanceof Map ? Phone.parse((String) ((Map<?, ?>) destination).get("phoneNumber")) : null);
        }
        Object caller = body.get("callerNumber");
        Object result = initiate(user, (String) body.get("callId"),
                caller instanceof Map ? Phone.parse((String) ((Map<?, ?>) caller).get("phoneNumber")) : null, destinations);
        if (result instanceof Call) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("callId", ((Call) result).id);
            json.put("likelyTimeToExpire", ((Call) result).expirySeconds);
            return Web.Reply.json(200, json);
        }
        int status = "InsufficientRouteInfoException".equals(result) ? 507 : "CallInProgressException".equals(result) ? 508
                : "LowBalanceException".equals(result) ? 510 : 511;
        return Web.Reply.json(status, null);
    }
}
