/*
 * Connects the app's network session: the constructor sets up the shared DoorClient with host,
 * port and user agent read from AppConfig, and builds a StreamClient on top of it. A socket
 * listener reports each successful connect time, and connection errors at most once a minute, to
 * the Medusa tracker. login turns a username and token into a credential, resumes the door session
 * if it is disconnected, times the stream login and reports the result before calling the caller's
 * callback. A stream connect failure for invalid credentials fires tokenExpiredEvent. The
 * constructor must run before login or start, because both use DoorClient.getInstance.
 */
package co.prisalor.app;

import android.content.Context;
import android.content.Intent;

import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.app.ui.activities.NotificationActivity;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.network.NetworkUtils;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.config.DoorConfig;
import to.talk.doorProxy.connection.DoorConnectionState;
import to.talk.doorProxy.socket.SocketConnectionListener;
import to.talk.stream.Credential;
import to.talk.stream.StreamClient;
import to.talk.stream.config.LoginConfig;
import to.talk.stream.objects.LoginError;

/**
 * Holds the stream client and sets up the shared door client when it is constructed; start runs
 * once the user is signed in.
 */
public class ConnectionService implements PostAuthInitializedService {

    /**
     * Log tag for every message here, including those from the anonymous socket listener.
     */
    static final String LOG_TAG = ConnectionService.class.getSimpleName();

    /**
     * Read once at class load; it becomes the domain part of every Jid that login builds.
     */
    private static final String DOMAIN = AppConfig.getProperty("app.domain");

    /**
     * These are AppConfig property keys, not the host and port themselves.
     */
    private static final String DOOR_HOST_NAME = "door.hostname";
    private static final String DOOR_PORT = "door.port";

    private final Context _context;

    private final StreamClient _streamClient;

    /**
     * Passed to both DoorConfig and LoginConfig, so the door connection and the stream login send
     * the same agent.
     */
    private static final String USER_AGENT = "client.example/mobile/android/";

    /**
     * Fired with a null payload, and only from onLoginError when the reason is INVALID_CREDS.
     */
    public final Event<Void> tokenExpiredEvent = new Event<>("token expired");

    public ConnectionService(KeyValueStore keyValueStore, Context context) {
        _context = context;
        final String hostname = AppConfig.getProperty(DOOR_HOST_NAME);
        final String port = AppConfig.getProperty(DOOR_PORT);

        final DoorConfig doorConfig = new DoorConfig(hostname, port, USER_AGENT);

        // initialize must come before DoorClient.getInstance further down, which hands the same
        // door client to the StreamClient.
        DoorClient.initialize(NetworkUtils.getNetworkInfoProvider(context), doorConfig, new SocketConnectionListener() {
            // 60 * 1000 = 60000 ms, one minute between reported connection errors.
            static final long THROTTLE_DURATION = 60 * 1000;
            // Starting at 0 means the first error is always reported, since now - 0 is far above
            // the throttle.
            private long _lastReportedTime = 0;

            @Override
            public void onConnectTime(long timeTakenMillis) {
                // A success report carries the measured connect time, with status and description
                // both set to "success".
                reportConnection(timeTakenMillis, "success", "success");
            }

            @Override
            public void onConnectionError(Exception e) {
                // Connection attempt failures are reported at most once per throttle duration.
                long now = System.currentTimeMillis();
                // Example: after a report at time T, an error at T+30s is dropped and one at T+60s
                // is reported; dropped errors do not move the window.
                if (now - _lastReportedTime >= THROTTLE_DURATION) {
                    // A failure has no connect time, so Integer.MAX_VALUE is sent instead; three
                    // exception types map to fixed descriptions, and any other uses its simple
                    // class name.
                    reportConnection(
                            Integer.MAX_VALUE, "failure",
                            e instanceof SocketTimeoutException ? "timeout"
                                    : e instanceof UnknownHostException ? "unknown_host"
                                    : e instanceof SSLHandshakeException ? "ssl_handshake_error" :
                                    e.getClass().getSimpleName());
                    // Updated only when a report is actually sent.
                    _lastReportedTime = now;
                }
            }

            /**
             * For medusa.
             * - time-taken &status , status-desc , app
             */
            private void reportConnection(long timeTakenMillis, String status, String statusDesc) {
                // When getInstance returns null, the event is dropped with no log.
                MedusaAnalyticsTracker tracker = MedusaAnalyticsTracker.getInstance();
                if (tracker != null) {
                    ResponsivenessEvent event = new ResponsivenessEvent("door_connect", timeTakenMillis)
                            .addResponsivenessParameter("status", status)
                            .addResponsivenessParameter("status_desc", statusDesc)
                            .addResponsivenessParameter("app", AppConfig.getProperty("app.name"));
                    WiccaLogger.debug(LOG_TAG, "reporting connection analytics to medusa {}", event);
                    tracker.enqueueEvent(event);
                }
            }
        });

        final LoginConfig loginConfig = new LoginConfig(USER_AGENT, AppConfig.getAppVersionName());
        // The stream client runs over the same door client that was configured above.
        _streamClient = new StreamClient(context, DoorClient.getInstance(), keyValueStore, loginConfig);

        // Every failed stream connect goes through onLoginError.
        _streamClient.onStreamConnectFailed.addHandler((loginError) -> {
            onLoginError(loginError);
        });
    }

    void onLoginError(LoginError loginError) {
        // Any reason other than INVALID_CREDS is ignored here.
        if (loginError.getReason().equals(LoginError.LoginFailureReason.INVALID_CREDS)) {
            WiccaLogger.info(LOG_TAG, "token expired ... raising event to trigger signout");

            tokenExpiredEvent.fire(null);
        }
    }

    public void login(String username, String token, ICallback<String, Void> callback) {
        // The Jid is built from the username, the configured DOMAIN and an empty third part.
        final Credential.Jid jid = new Credential.Jid(username, DOMAIN, "");

        final Credential credential = new Credential(jid, "", token);
        loginWithCredential(credential, callback);
    }

    private void loginWithCredential(Credential credential, ICallback<String, Void> callback) {
        DoorClient doorClient = DoorClient.getInstance();
        // Only the Disconnected state triggers a resume; any other state is left as it is.
        if (doorClient.getConnectionState() == DoorConnectionState.Disconnected) {
            WiccaLogger.info(LOG_TAG, "Resuming Door session since it was disconnected");
            doorClient.resume();
        }

        // Taken before the login call; the success path subtracts it to get the elapsed
        // nanoseconds sent to analytics.
        final long nanoTime = System.nanoTime();
        _streamClient.login(credential, new ICallback<String, LoginError>() {
            @Override
            public void onError(LoginError reason) {
                onLoginFailure(reason);
            }

            @Override
            public void onSuccess(String jid) {
                onLoginSuccess(jid);
            }

            public void onLoginSuccess(String jid) {
                final long elapsed = System.nanoTime() - nanoTime;

                AnalyticsTracker.getInstance().trackTimingWithoutLabel("client_to_door", "stream_start_time", elapsed);
                callback.onSuccess(jid);
            }

            public void onLoginFailure(LoginError loginError) {
                WiccaLogger.error(LOG_TAG, "LoginError : " + loginError);

                // The label is the reason in lower case, so INVALID_CREDS becomes "invalid_creds".
                AnalyticsTracker.getInstance().trackEventWithLabel("client_to_door", "stream_start_failed", loginError.getReason().toString().toLowerCase());

                // The caller gets null, not the LoginError; the reason reaches only the log and
                // analytics.
                callback.onError(null);
            }
        });
    }

    /**
     * Once the user is signed in, message packets on the stream go to the push handlers and the door
     * session starts; stored streams are opened again when it connects.
     */
    @Override
    public void start() {
        // Handlers are set up before the door session resumes, so they are registered by the time
        // the session is running.
        MessageHandler.init(_context, _streamClient, new Intent(_context, NotificationActivity.class));
        DoorClient.getInstance().resume();
    }

    /**
     * Returns the single instance created in the constructor.
     */
    public StreamClient getStreamClient() {
        return _streamClient;
    }
}
