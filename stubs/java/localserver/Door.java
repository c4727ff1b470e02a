// Stands in for the app's own backend: the door, a TLS stream proxy on 127.0.0.1:15222 that carries
// length-prefixed JSON frames, logs streams in with the token Zeus issued, hands each iq to the service
// it is addressed to, and pushes <message> stanzas to users who are signed in.
package localserver;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Door {
    private static final char[] PASSWORD = "localserver".toCharArray();

    private final ServerSocket server;
    /** Open streams by stream id. */
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    /** Every open connection, with a stream or not, so that close ends them all. */
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    /** Pushed messages not yet read, by sid, with the guid they went to. */
    private final Map<String, String> unread = new HashMap<>();

    private static final class Stream {
        final Connection connection;
        final String id;
        final Zeus.Account user;

        Stream(Connection connection, String id, Zeus.Account user) {
            this.connection = connection;
            this.id = id;
            this.user = user;
        }
    }

    Door(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        daemon("door", this::accept);
    }

    static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, "localserver-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                daemon("door-connection", connection::read);
            } catch (IOException e) {
                // closed by close(), or a failed handshake of one client
            }
        }
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections) {
            connection.close();
        }
    }

    boolean online(Zeus.Account user) {
        return stream(user) != null;
    }

    private Stream stream(Zeus.Account user) {
        for (Stream stream : streams.values()) {
            if (stream.user == user) {
                return stream;
            }
        }
        return null;
    }

    /** Sends a <message> from the given service address to one of the user's streams. */
    boolean push(Zeus.Account user, String from, Xml... payload) {
        Stream stream = stream(user);
        if (stream == null) {
            return false;
        }
        String sid = UUID.randomUUID().toString();
        Xml message = new Xml("message").attr("to", user.jid()).attr("from", from).attr("sid", sid).attr("id", sid);
        for (Xml child : payload) {
            message.add(child);
        }
        unread.put(sid, user.guid);
        stream.connection.send("s:packet", stream.id, message.toString());
        return true;
    }

    private final class Connection {
        private final Socket socket;
        private OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    Map<String, Object> packet = Json.object(new String(frame, StandardCharsets.UTF_8));
                    synchronized (LocalServer.LOCK) {
                        handle((String) packet.get("type"), (String) packet.get("id"), (String) packet.get("body"));
                    }
                }
            } catch (IOException e) {
                close();
            }
        }

        synchronized void send(String type, String id, String body) {
            Map<String, Object> packet = new LinkedHashMap<>();
            packet.put("type", type);
            packet.put("id", id);
            packet.put("body", body);
            byte[] bytes = Json.write(packet).getBytes(StandardCharsets.UTF_8);
            try {
                out.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            connections.remove(this);
            streams.values().removeIf(stream -> stream.connection == this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        private void handle(String type, String id, String body) {
            if ("ping".equals(type)) {
                send("pong", null, null);
            } else if ("s:start".equals(type)) {
                login(id, body);
            } else if ("s:end".equals(type)) {
                streams.remove(id);
            } else if ("o:packet".equals(type) || "s:packet".equals(type)) {
                Stream stream = streams.get(id);
                if (stream == null) {
                    send("s:packet", id, "<garbled-session/>");
                    return;
                }
                try {
                    Xml reply = stanza(stream.user, Xml.parse(body));
                    if (reply != null) {
                        send("o:packet", id, reply.toString());
                    }
                } catch (Exception e) {
                    System.out.println("localserver: door could not read " + body + ": " + e);
                }
            }
        }

        /** The body is the opening stream tag alone; x:meta-token carries the Zeus token in clear. */
        private void login(String id, String header) {
            Zeus.Account user = null;
            String token = null;
            try {
                Xml stream = Xml.parse(header + "</stream:stream>");
                String jid = stream.attr("x:user-jid");
                token = stream.attr("x:meta-token");
                user = LocalServer.zeus.byToken(token);
                if (user != null && (jid == null || !jid.startsWith(user.guid + "@"))) {
                    user = null;
                }
            } catch (Exception e) {
                System.out.println("localserver: door could not read stream header " + header);
            }
            if (user == null) {
                send("s:packet", id, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                return;
            }
            streams.put(id, new Stream(this, id, user));
            send("s:packet", id, new Xml("auth-success").add(new Xml("meta-token").text(token)).toString());
            send("s:packet", id, "<iq type='result' id='bind_1'><bind/></iq>");
        }
    }

    /** An iq gets its reply (null when none is due); a read receipt clears its pushed message. */
    private Xml stanza(Zeus.Account user, Xml stanza) {
        if (stanza.name.equals("message")) {
            Xml read = stanza.child("read");
            if (read != null) {
                unread.remove(read.attr("sid"));
            }
            return null;
        }
        if (!stanza.name.equals("iq") || !("get".equals(stanza.attr("type")) || "set".equals(stanza.attr("type")))) {
            return null;
        }
        String to = stanza.attr("to") == null ? "" : stanza.attr("to");
        Xml reply = new Xml("iq").attr("type", "result").attr("id", stanza.attr("id")).attr("from", to).attr("to", user.jid());
        try {
            Xml answer = route(user, to.substring(to.indexOf('@') + 1), stanza.first());
            return answer == null ? reply : reply.add(answer);
        } catch (IllegalArgumentException e) {
            return reply.attr("type", "error").add(new Xml("error").add(new Xml("bad-request")).attr("text", e.getMessage()));
        }
    }

    private static Xml route(Zeus.Account user, String domain, Xml query) {
        if (query == null) {
            throw new IllegalArgumentException("empty iq");
        }
        String service = domain.endsWith("." + LocalServer.APP_DOMAIN) ? domain.substring(0, domain.indexOf('.')) : domain;
        switch (service) {
            case "zeus":
                return LocalServer.zeus.handle(user, query);
            case "pontus":
                return LocalServer.pontus.handle(user, query);
            case "atropos":
                return LocalServer.atropos.handle(user, query);
            case "kuber":
                return LocalServer.kuber.handle(user, query);
            case "conman":
                return LocalServer.conman.handle(user, query);
            case "mapper.example":
                return LocalServer.confundo.handle(user, query);
            case "locations.example":
                return LocalServer.devices.location(user, query);
            default:
                switch (query.name) {
                    case "getRegistrationStatus":
                        return LocalServer.apollo.handle(query);
                    case "setPushToken":
                        return LocalServer.devices.pushToken(user, query);
                    default:
                        return LocalServer.medusa.handle(user, query);
                }
        }
    }
}
