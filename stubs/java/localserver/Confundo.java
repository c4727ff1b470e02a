// Stands in for the app's own backend: Confundo, the number mappings. Each destination a user dials gets
// a local access number from the pool of the caller's country (an even number; the odd one after it
// serves the odd destination), kept per user in a versioned phonebook; callees get versioned caller
// mappings. Over the door (addNumber, getPhonebook) and signed HTTP (addNumber, getLocalMappings).
package localserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Confundo {
    private static final class Book {
        int version;
        Phone caller;
        /** Destination prefix to local number, least recently used first. */
        final Map<Phone, Phone> locals = new LinkedHashMap<>(16, 0.75f, true);
    }

    private final Map<String, Book> books = new HashMap<>();
    /** Version of each callee's caller mappings. */
    private final Map<Phone, Integer> calleeVersions = new HashMap<>();

    private Book book(Zeus.Account user) {
        Book book = books.get(user.guid);
        if (book == null) {
            books.put(user.guid, book = new Book());
        }
        return book;
    }

    /** Local numbers of a country: its base digits then 10, 12 ... 98. */
    private static List<Phone> pool(String callingCode) {
        List<Phone> pool = new ArrayList<>();
        String[] country = ConMan.country(callingCode);
        for (int last = 10; country != null && last < 100; last += 2) {
            pool.add(Phone.of(country[1], country[5] + last));
        }
        return pool;
    }

    /** The mapping for the destination, made if new; with force the least recently used one gives way when the pool is spent. */
    private Phone addNumber(Zeus.Account user, Phone caller, Phone destination, boolean force) {
        Book book = book(user);
        book.caller = caller;
        Phone local = book.locals.get(destination);
        if (local != null) {
            return local;
        }
        for (Phone free : pool(caller.cc)) {
            if (!book.locals.containsValue(free)) {
                local = free;
                break;
            }
        }
        if (local == null && force && !book.locals.isEmpty()) {
            Iterator<Map.Entry<Phone, Phone>> eldest = book.locals.entrySet().iterator();
            Map.Entry<Phone, Phone> evicted = eldest.next();
            local = evicted.getValue();
            calleeChanged(evicted.getKey());
            eldest.remove();
        }
        if (local == null) {
            throw new IllegalArgumentException("no local number left for +" + caller.cc);
        }
        book.locals.put(destination, local);
        book.version++;
        calleeChanged(destination);
        return local;
    }

    private void calleeChanged(Phone destination) {
        Integer version = calleeVersions.get(destination);
        calleeVersions.put(destination, version == null ? 1 : version + 1);
    }

    private static Xml mapping(Phone destination, Phone local) {
        return new Xml("mapping").add(local.xml("localPrefix")).add(destination.xml("destinationPrefix"));
    }

    Xml handle(Zeus.Account user, Xml query) {
        Book book = book(user);
        switch (query.name) {
            case "addNumber": {
                Phone caller = Phone.of(query.child("callerNumber"));
                Phone destination = Phone.of(query.child("destinationPrefix"));
                if (caller == null || destination == null) {
                    throw new IllegalArgumentException("addNumber needs both numbers");
                }
                Phone local = addNumber(user, caller, destination, Boolean.parseBoolean(query.attr("force")));
                return new Xml("phonebookUpdate").attr("version", book.version).add(mapping(destination, local));
            }
            case "getPhonebook": {
                Xml phonebook = new Xml("phonebook").attr("version", book.version);
                if (!String.valueOf(book.version).equals(query.attr("version"))) {
                    Xml mappings = new Xml("mappings");
                    for (Map.Entry<Phone, Phone> entry : book.locals.entrySet()) {
                        mappings.add(mapping(entry.getKey(), entry.getValue()));
                    }
                    phonebook.add(mappings);
                }
                return phonebook;
            }
            default:
                throw new IllegalArgumentException("confundo cannot do " + query.name);
        }
    }

    Web.Reply http(String route, Zeus.Account user, Map<String, Object> body) {
        if (route.equals("addNumber")) {
            Phone caller = Phone.of(body.get("callerNumber"));
            Phone destination = Phone.of(body.get("destinationPrefix"));
            if (caller == null || destination == null) {
                return Web.Reply.json(400, null);
            }
            Phone local = addNumber(user, caller, destination, !Boolean.FALSE.equals(body.get("force")));
            Map<String, Object> mapping = new LinkedHashMap<>();
            mapping.put("localPrefix", local.json());
            mapping.put("destinationPrefix", destination.json());
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("version", book(user).version);
            json.put("mapping", mapping);
            return Web.Reply.json(200, json);
        }
        if (route.equals("getLocalMappings")) {
            return callerMappings(Phone.of(body.get("calleeNumber")), body.get("version"));
        }
        return Web.Reply.json(404, null);
    }

    /** For a callee: each caller who mapped the callee, with the local number that caller dials. 304 when the version is current. */
    private Web.Reply callerMappings(Phone callee, Object version) {
        if (callee == null) {
            return Web.Reply.json(400, null);
        }
        Integer current = calleeVersions.get(callee.even());
        int latest = current == null ? 0 : current;
        if (version instanceof Number && ((Number) version).intValue() == latest) {
            return Web.Reply.json(304, null);
        }
        Map<String, Object> mappings = new LinkedHashMap<>();
        for (Book book : books.values()) {
            Phone local = book.locals.get(callee.even());
            if (local != null) {
                List<Object> dialled = new ArrayList<>();
                dialled.add((callee.equals(callee.even()) ? local : local.next()).toString());
                mappings.put(book.caller.toString(), dialled);
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("version", latest);
        json.put("callerMappings", mappings);
        return Web.Reply.json(200, json);
    }
}
