package to.talk.doorProxy.config;

/**
 * Where the door listens: host and port as the config assets hold them (the port stays a string
 * until the connection manager parses it), and the user agent of the client.
 */
public class DoorConfig {
    private final String host;
    private final String port;
    private final String userAgent;

    public DoorConfig(String host, String port, String userAgent) {
        this.host = host;
        this.port = port;
        this.userAgent = userAgent;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }
}
