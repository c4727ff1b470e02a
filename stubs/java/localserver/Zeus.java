// Stands in for the app's own backend: Zeus, the profiles (names, emails, numbers) and the sign-in.
// Sign-in is a plain stand-in: issueOtp makes a code per number and prints it on this console, and only
// that code, or a missed-call session while it is unexpired, earns a token that the door then accepts.
package localserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Zeus {
    private static final long SESSION_MILLIS = 2 * 60 * 1000;
    private static final int OTP_ATTEMPTS = 5;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Mobile {
        final Phone phone;
        boolean verified;
        boolean primary;

        Mobile(Phone phone) {
            this.phone = phone;
        }
    }

    static final class Account {
        final String guid = hex(16);
        String firstName = "";
        String lastName = "";
        final Map<String, Boolean> emails = new LinkedHashMap<>();
        final List<Mobile> mobiles = new ArrayList<>();
        final Map<String, String> preferences = new LinkedHashMap<>();
        final Set<String> tokens = new LinkedHashSet<>();
        final Set<String> deviceIds = new LinkedHashSet<>();
        final Set<String> invitees = new LinkedHashSet<>();
        int version = 1;

        String jid() {
            return guid + "@" + LocalServer.APP_DOMAIN;
        }

        Mobile mobile(Phone phone) {
            for (Mobile mobile : mobiles) {
                if (mobile.phone.equals(phone)) {
                    return mobile;
                }
            }
            return null;
        }

        Mobile primary() {
            for (Mobile mobile : mobiles) {
                if (mobile.primary) {
                    return mobile;
                }
            }
            return mobiles.isEmpty() ? null : mobiles.get(0);
        }
    }

    private static final class Session {
        final String guid;
        final Phone phone;
        final long expiry = System.currentTimeMillis() + SESSION_MILLIS;

        Session(String guid, Phone phone) {
            this.guid = guid;
            this.phone = phone;
        }
    }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> byToken = new HashMap<>();
    private final Map<Phone, String> otps = new HashMap<>();
    private final Map<Phone, Integer> wrongCodes = new HashMap<>();
    /** The number each account last asked a code for. */
    private final Map<String, Phone> otpNumbers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    static String hex(int length) {
        StringBuilder out = new StringBuilder();
        while (out.length() < length) {
            out.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return out.toString();
    }

    Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    Account byNumber(Phone phone) {
        for (Account account : accounts) {
            if (phone != null && account.mobile(phone) != null) {
                return account;
            }
        }
        return null;
    }

    /** A guid, a token or a phone number; throws when it names no account. */
    Account find(String user) {
        for (Account account : accounts) {
            if (account.guid.equals(user)) {
                return account;
            }
        }
        Account account = byToken(user) != null ? byToken(user) : byNumber(Phone.parse(user));
        if (account == null) {
            throw new IllegalArgumentException("no account for " + user);
        }
        return account;
    }

    String otp(Phone phone) {
        return otps.get(phone);
    }

    /** {id prefix, HMAC key, guid} for every signer the app may use: Atropos signs as guid with the token, Confundo as device with the user id. */
    List<String[]> signers() {
        List<String[]> signers = new ArrayList<>();
        for (Account account : accounts) {
            for (String token : account.tokens) {
                signers.add(new String[] {account.guid, token, account.guid});
            }
            for (String device : account.deviceIds) {
                signers.add(new String[] {device, account.guid, account.guid});
                signers.add(new String[] {device, account.jid(), account.guid});
            }
        }
        return signers;
    }

    /** The stream iq: updateProfile with the fb_token preference. */
    Xml handle(Account user, Xml query) {
        if (!query.name.equals("updateProfile") || !user.tokens.contains(query.attr("token"))) {
            throw new IllegalArgumentException("zeus cannot do " + query.name);
        }
        Xml preferences = query.child("preferences");
        for (Xml preference : preferences == null ? new ArrayList<Xml>() : preferences.children) {
            user.preferences.put(preference.attr("key"), preference.attr("value"));
        }
        user.version++;
        return null;
    }

    Web.Reply http(String route, Map<String, String> query, Map<String, Object> body) {
        switch (route) {
            case "getOrCreateProfile":
                return getOrCreateProfile(body);
            case "getProfile":
                return profileOf(byToken(query.get("token")));
            case "updateProfile":
                return updateProfile(byToken((String) body.get("token")), body);
            case "updateMobileState":
                return updateMobileState(byToken(query.containsKey("token") ? query.get("token") : (String) body.get("token")), body);
            case "issueOtp":
                return issueOtp(body);
            case "mcSessionInitiate":
                return startSession(body);
            case "authenticate":
                return authenticate(body);
            case "invite":
                return invite(byToken((String) body.get("token")), body);
            case "isPrimary":
                return isPrimary(Phone.parse(query.get("mobile")));
            default:
                return Web.Reply.json(404, null);
        }
    }

    private Web.Reply getOrCreateProfile(Map<String, Object> body) {
        List<?> mobiles = (List<?>) body.get("mobiles");
        Phone phone = mobiles == null || mobiles.isEmpty() ? null : Phone.of(mobiles.get(0));
        if (phone == null) {
            return Web.Reply.json(400, null);
        }
        Account account = byNumber(phone);
        if (account == null) {
            account = new Account();
            Mobile mobile = new Mobile(phone);
            mobile.primary = true;
            account.mobiles.add(mobile);
            List<?> emails = (List<?>) body.get("emails");
            if (emails != null && !emails.isEmpty() && emails.get(0) != null) {
                account.emails.put((String) emails.get(0), false);
            }
            setName(account, body.get("name"));
            accounts.add(account);
        }
        return profileOf(account);
    }

    private static void setName(Account account, Object name) {
        if (name instanceof Map) {
            Map<?, ?> parts = (Map<?, ?>) name;
            if (parts.get("firstName") != null) {
                account.firstName = (String) parts.get("firstName");
            }
            if (parts.get("lastName") != null) {
                account.lastName = (String) parts.get("lastName");
            }
        }
    }

    private Web.Reply updateProfile(Account account, Map<String, Object> body) {
        if (account == null) {
            return Web.Reply.json(401, null);
        }
        for (Object added : list(body.get("addedMobiles"))) {
            Phone phone = Phone.of(added);
            if (!proves(account, phone, (String) body.get("otp"), (String) body.get("sessionId"))) {
                return Web.Reply.json(400, null);
            }
            verify(account, phone);
        }
        for (Object deleted : list(body.get("deletedMobiles"))) {
            Mobile mobile = account.mobile(Phone.of(deleted));
            if (mobile != null && mobile.primary) {
                return Web.Reply.json(400, null);
            }
            account.mobiles.remove(mobile);
        }
        setName(account, body.get("name"));
        for (Object email : list(body.get("deletedEmails"))) {
            account.emails.remove(email);
        }
        for (Object email : list(body.get("addedEmails"))) {
            account.emails.put((String) email, false);
        }
        account.version++;
        return profileOf(account);
    }

    private static List<?> list(Object value) {
        return value instanceof List ? (List<?>) value : new ArrayList<>();
    }

    private Web.Reply updateMobileState(Account account, Map<String, Object> body) {
        Mobile mobile = account == null ? null : account.mobile(Phone.of(body.get("mobile")));
        if (mobile == null) {
            return Web.Reply.json(account == null ? 401 : 400, null);
        }
        if (Boolean.TRUE.equals(body.get("markPrimary"))) {
            for (Mobile other : account.mobiles) {
                other.primary = other == mobile;
            }
            account.version++;
        }
        return profileOf(account);
    }

    /** The "guid" field carries a guid while signing up and a token once signed in. */
    private Account requester(Map<String, Object> body) {
        String guid = (String) body.get("guid");
        for (Account account : accounts) {
            if (account.guid.equals(guid)) {
                return account;
            }
        }
        return byToken(guid);
    }

    private Phone numberFor(Account account, Map<String, Object> body) {
        Phone phone = Phone.of(body.get("mobile"));
        return phone != null ? phone : account.primary().phone;
    }

    private Web.Reply issueOtp(Map<String, Object> body) {
        Account account = requester(body);
        if (account == null) {
            return Web.Reply.json(404, null);
        }
        Phone phone = numberFor(account, body);
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        otps.put(phone, code);
        wrongCodes.remove(phone);
        otpNumbers.put(account.guid, phone);
        System.out.println("localserver: OTP for " + phone + " is " + code);
        return Web.Reply.json(200, new HashMap<String, Object>());
    }

    /** A missed-call session: the user calls the mapping number, a pool number of the user's country. */
    private Web.Reply startSession(Map<String, Object> body) {
        Account account = requester(body);
        if (account == null) {
            return Web.Reply.json(404, null);
        }
        Phone phone = numberFor(account, body);
        List<Phone> pool = ConMan.poolNumbers(phone.cc);
        if (pool.isEmpty()) {
            return Web.Reply.json(400, null);
        }
        String id = hex(24);
        Session session = new Session(account.guid, phone);
        sessions.put(id, session);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("sessionId", id);
        json.put("sessionExpiry", session.expiry);
        json.put("timeToExpiry", SESSION_MILLIS);
        json.put("mapping", pool.get(0).e164());
        return Web.Reply.json(200, json);
    }

    private boolean proves(Account account, Phone phone, String otp, String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null) {
            return session.guid.equals(account.guid) && session.phone.equals(phone) && session.expiry > System.currentTimeMillis();
        }
        if (phone == null || otp == null || !otp.equals(otps.get(phone))) {
            return false;
        }
        otps.remove(phone);
        return true;
    }

    private static void verify(Account account, Phone phone) {
        Mobile mobile = account.mobile(phone);
        if (mobile == null) {
            mobile = new Mobile(phone);
            mobile.primary = account.mobiles.isEmpty();
            account.mobiles.add(mobile);
        }
        mobile.verified = true;
    }

    private Web.Reply authenticate(Map<String, Object> body) {
        Account account = requester(body);
        if (account == null) {
            return Web.Reply.json(404, null);
        }
        String sessionId = (String) body.get("sessionId");
        Phone phone;
        if (sessionId != null) {
            Session session = sessions.get(sessionId);
            if (session == null || !session.guid.equals(account.guid) || session.expiry < System.currentTimeMillis()) {
                return Web.Reply.json(400, null);
            }
            phone = session.phone;
        } else {
            phone = otpNumbers.get(account.guid);
            String code = phone == null ? null : otps.get(phone);
            if (code == null) {
                return Web.Reply.json(400, null);
            }
            if (!code.equals(body.get("password"))) {
                int wrong = wrongCodes.containsKey(phone) ? wrongCodes.get(phone) + 1 : 1;
                wrongCodes.put(phone, wrong);
                if (wrong >= OTP_ATTEMPTS) {
                    otps.remove(phone);
                    return Web.Reply.json(403, null);
                }
                return Web.Reply.json(400, null);
            }
            otps.remove(phone);
        }
        verify(account, phone);
        String token = hex(32);
        account.tokens.add(token);
        byToken.put(token, account);
        if (body.get("deviceId") != null) {
            account.deviceIds.add((String) body.get("deviceId"));
        }
        Map<String, Object> json = new HashMap<>();
        json.put("token", token);
        return Web.Reply.json(200, json);
    }

    private Web.Reply invite(Account account, Map<String, Object> body) {
        if (account == null) {
            return Web.Reply.json(401, null);
        }
        for (Object invitee : list(body.get("inviteeMobiles"))) {
            Phone phone = Phone.of(invitee);
            if (phone != null) {
                account.invitees.add(phone.toString());
            }
        }
        return Web.Reply.json(200, new HashMap<String, Object>());
    }

    private Web.Reply isPrimary(Phone phone) {
        Account account = byNumber(phone);
        if (account == null) {
            return Web.Reply.json(404, new HashMap<String, Object>());
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("primaryMobile", account.primary().phone.toString());
        json.put("isPrimary", account.primary().phone.equals(phone));
        return Web.Reply.json(200, json);
    }

    private static Web.Reply profileOf(Account account) {
        if (account == null) {
            return Web.Reply.json(401, null);
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("guid", account.guid);
        json.put("version", String.valueOf(account.version));
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("firstName", account.firstName);
        name.put("lastName", account.lastName);
        json.put("name", name);
        List<Object> emails = new ArrayList<>();
        for (Map.Entry<String, Boolean> email : account.emails.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("email", email.getKey());
            entry.put("isVerified", email.getValue());
            emails.add(entry);
        }
        // The app reads the first email of a present list, so an account without one sends none.
        json.put("emails", emails.isEmpty() ? null : emails);
        List<Object> mobiles = new ArrayList<>();
        for (Mobile mobile : account.mobiles) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("countryCode", mobile.phone.cc);
            entry.put("mobile", mobile.phone.nn);
            entry.put("isVerified", mobile.verified);
            entry.put("isPrimary", mobile == account.primary());
            mobiles.add(entry);
        }
        json.put("mobiles", mobiles);
        List<Object> preferences = new ArrayList<>();
        for (Map.Entry<String, String> preference : account.preferences.entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", preference.getKey());
            entry.put("value", preference.getValue());
            preferences.add(entry);
        }
        json.put("preferences", preferences);
        // Call-out and call-back need local and pool numbers in the primary number's country.
        String flows = ConMan.poolNumbers(account.primary().phone.cc).isEmpty() ? "voipOut" : "callOut, callBack, voipOut";
        Map<String, Object> preferenceMap = new LinkedHashMap<>();
        preferenceMap.put("nationalCallFlows", value(flows));
        preferenceMap.put("internationalCallFlows", value(flows));
        json.put("preferenceMap", preferenceMap);
        return Web.Reply.json(200, json);
    }

    private static Map<String, Object> value(String value) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("value", value);
        return json;
    }
}
