// Stands in for the app's own backend: the HTTP side on 127.0.0.1:18080 - the Zeus routes, the Pontus
// banners and promotion page, the ConMan country configs, the Atropos and Confundo routes (refused
// unless the PAuth HMAC header the app's HMACInterceptor signs checks out), the update check, and
// plain payment, transactions, call rates, auto top-up and FAQ pages (billing is a stand-in: nothing is paid here).
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Web {
    private static final Pattern PAUTH = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static final class Reply {
        final int status;
        final String type;
        final String body;

        private Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=UTF-8", json == null ? "{}" : Json.write(json));
        }

        static Reply page(int status, String title, String html) {
            return new Reply(status, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                    + title + "</title></head><body><h1>" + title + "</h1>" + html + "</body></html>");
        }
    }

    private final HttpServer server;

    Web(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "localserver-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    void close() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (LocalServer.LOCK) {
                reply = route(exchange, body);
            }
        } catch (RuntimeException e) {
            reply = Reply.json(400, null);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.status == 304 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private Reply route(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query;
        try {
            query = query(exchange.getRequestURI().getRawQuery());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (path.startsWith("/zeus/")) {
            return LocalServer.zeus.http(path.substring("/zeus/".length()), query, Json.object(body));
        }
        if (path.equals("/pontus/fetchBanners")) {
            return LocalServer.pontus.banners(query.get("country"), query.get("guid"));
        }
        if (path.equals("/pontus/promotion")) {
            return Reply.page(200, "Promotion", LocalServer.pontus.promotionPage(query.get("id")));
        }
        if (path.startsWith("/atropos/") || path.startsWith("/confundo/")) {
            Zeus.Account signer = signer(exchange, body);
            String[] parts = path.split("/");
            if (signer == null || parts.length < 3) {
                return Reply.json(401, null);
            }
            if (path.startsWith("/confundo/")) {
                return LocalServer.confundo.http(parts[2], signer, Json.object(body));
            }
            boolean callRoute = parts[2].equals("initiateCall") || parts[2].equals("initiateConfCall");
            if (!callRoute || parts.length < 4 || !parts[3].equals(signer.guid)) {
                return Reply.json(callRoute ? 403 : 404, null);
            }
            return LocalServer.atropos.http(signer, Json.object(body));
        }
        if (path.equals("/conman/getAllCountryConfigs")) {
            return ConMan.countryConfigs();
        }
        if (path.equals("/update")) {
            return update(query.get("version"));
        }
        return page(path, query);
    }

    /** The user whose key signed the request, or null when no known signer matches the header. */
    private static Zeus.Account signer(HttpExchange exchange, String body) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("PAuth ")) {
            return null;
        }
        Map<String, String> auth = new HashMap<>();
        for (Matcher m = PAUTH.matcher(header); m.find(); ) {
            auth.put(m.group(1), m.group(2));
        }
        for (String[] signer : LocalServer.zeus.signers()) {
            String key = signer[1];
            if (key.length() >= 4 && (signer[0] + key.substring(0, 4)).equals(auth.get("id"))
                    && hmac(key, signatureBase(exchange, auth.get("nonce"), key, body)).equals(auth.get("hash"))) {
                return LocalServer.zeus.find(signer[2]);
            }
        }
        return null;
    }

    /** The lines HMACInterceptor signs, in its order, joined by CRLF. */
    private static String signatureBase(HttpExchange exchange, String nonce, String key, String body) {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getQuery();
        String host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder base = new StringBuilder("PAuth 1.0\r\nnonce: ").append(nonce)
                .append("\r\n").append(method).append(' ').append(exchange.getRequestURI().getPath());
        if (query != null && !query.isEmpty()) {
            base.append('?').append(query);
        }
        base.append("\r\nHost: ").append(host == null ? "" : host.replaceAll(":\\d+$", ""));
        String uaInfo = exchange.getRequestHeaders().getFirst("X-UA-Info");
        if (uaInfo != null) {
            base.append("\r\nX-UA-Info: ").append(uaInfo);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            base.append("\r\nContent-Type: ").append(contentType);
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            base.append("\r\nContent-Hash: ").append(hmac(key, body));
        }
        return base.toString();
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * toBeUpdated below the server's latest version (system property localserver.latestVersion),
     * critical below its oldest supported one (localserver.minimumVersion); both default to 1.0.
     */
    private static Reply update(String version) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("toBeUpdated", compare(version, System.getProperty("localserver.latestVersion", "1.0")) < 0);
        json.put("critical", compare(version, System.getProperty("localserver.minimumVersion", "1.0")) < 0);
        return Reply.json(200, json);
    }

    private static int compare(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = number(x, i) - number(y, i);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply page(String path, Map<String, String> query) {
        switch (path) {
            case "/faq":
                return Reply.page(200, "Questions", "<h2>What does a call cost?</h2><p>The price per minute shows before each call.</p>"
                        + "<h2>Why did my call-back not ring?</h2><p>Call-backs need credit for one minute of the call.</p>"
                        + "<p><a href=\"http://support.calling-app.example/contact-us\">Contact us</a></p>");
            case "/payment":
            case "/transactions":
            case "/rates":
            case "/autotopup": {
                Zeus.Account user = LocalServer.zeus.byToken(query.get("token"));
                if (user == null) {
                    return Reply.page(401, "Sign in first", "<p>This page needs the token of a signed-in user.</p>");
                }
                String balance = "<p>Balance: $" + ConMan.money(LocalServer.kuber.balance(user)) + "</p>";
                if (path.equals("/payment")) {
                    return Reply.page(200, "Top up", balance + "<p>Payments are not taken by this local stand-in.</p>");
                }
                if (path.equals("/transactions")) {
                    return Reply.page(200, "Transactions", balance + "<p>No payments yet.</p>");
                }
                if (path.equals("/rates")) {
                    StringBuilder rates = new StringBuilder("<table>");
                    for (String[] country : ConMan.COUNTRIES) {
                        rates.append("<tr><td>").append(country[0]).append("</td><td>$")
                                .append(ConMan.money(LocalServer.conman.price(user, Phone.of(country[1], "0"), "callOut"))).append("/min</td></tr>");
                    }
                    return Reply.page(200, "Call rates", rates + "</table>");
                }
                return Reply.page(200, "Auto top-up", "<p>Auto top-up is " + (LocalServer.kuber.autoTopUpEnabled(user) ? "on" : "off")
                        + ".</p><p>No card is saved, so nothing is charged.</p>");
            }
            default:
                return Reply.page(404, "Not found", "<p>" + path + "</p>");
        }
    }
}
