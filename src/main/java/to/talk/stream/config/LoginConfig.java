/*
 * Holds the user agent and app version passed in, next to a server version that is fixed in the
 * constructor and that callers cannot set.
 */
package to.talk.stream.config;

public class LoginConfig {

    private final String serverVersion;
    private final String appVersion;
    private final String userAgent;

    public LoginConfig(String userAgent, String appVersion) {
        this.serverVersion = "2.0";
        this.userAgent = userAgent;
        this.appVersion = appVersion;
    }

    public String getAppVersion() { return this.appVersion; }
    public String getUserAgent() { return this.userAgent; }
    public String getServerVersion() { return this.serverVersion; }
}
