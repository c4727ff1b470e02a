/*
 * Starts the local server, wires the door client and a stream client over it, and logs in with a
 * token obtained through the local sign-up routes. One test holds the stream past the idle
 * timeout, then checks for a single socket connect, a single Connected pseudo state and working
 * Apollo registration queries. The other offers a wrong token and expects INVALID_CREDS on both
 * the callback and the failure event, with no stream key stored. Teardown reaches private fields
 * by reflection to stop the client's executors before closing its socket.
 */
package to.talk.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.dornevex.apollo.ApolloClient;
import co.dornevex.apollo.RegistrationStatus;
import co.dornevex.apollo.UnknownUserException;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.config.AppConfig;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.network.NetworkUtils;

import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;
import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.config.DoorConfig;
import to.talk.doorProxy.connection.DoorConnectionState;
import to.talk.doorProxy.socket.DoorSocket;
import to.talk.doorProxy.socket.SocketConnectionListener;
import to.talk.stream.config.LoginConfig;
import to.talk.stream.objects.LoginError;

/**
 * The door client and stream login over the real TLS socket to the local door, set up as the
 * connection service sets them up, with a token the local sign-in routes issued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DoorStreamLoginTest {
    /**
     * Used both to sign up and as the number whose registration the first test queries.
     */
    private static final String NUMBER = "+91-9800000001";
    /**
     * Shared by the door config and the login config.
     */
    private static final String USER_AGENT = "client.example/mobile/android/";

    /**
     * Counts socket connects reported to the listener; the first test expects exactly one after
     * its long wait, so any reconnect would show up here.
     */
    private final AtomicInteger connects = new AtomicInteger();
    private StreamClient streamClient;

    @Before
    public void startServerAndClient() {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ConfigModule.loadConfig(app.getAssets(), "1.0");
        AppUtils.initialize(app);
        KVStoreManager.setContext(app);
        // Door host, port and user agent come from the loaded config, so loadConfig has to run
        // first.
        DoorConfig doorConfig = new DoorConfig(AppConfig.getProperty("door.hostname"), AppConfig.getProperty("door.port"), USER_AGENT);
        DoorClient.initialize(NetworkUtils.getNetworkInfoProvider(app), doorConfig, new SocketConnectionListener() {
            @Override
            public void onConnectTime(long connectTook) {
                connects.incrementAndGet();
            }

            @Override
            public void onConnectionError(Exception e) {
            }
        });
        streamClient = new StreamClient(app, DoorClient.getInstance(), KVStoreManager.getStreamsStore(),
                new LoginConfig(USER_AGENT, AppConfig.getAppVersionName()));
        // The door client is resumed last, after the stream client is attached to it.
        DoorClient.getInstance().resume();
    }

    @After
    public void stopClientAndServer() throws Exception {
        // The client has no stop: its executors are shut first, so closing its socket starts no reconnect.
        Object connectionManager = field(DoorClient.class, DoorClient.getInstance(), "connectionManager");
        ((ExecutorService) field(connectionManager.getClass(), connectionManager, "executor")).shutdownNow();
        // The socket field may be null, and then its executor and close are skipped.
        DoorSocket socket = (DoorSocket) field(connectionManager.getClass(), connectionManager, "doorJsonSocket");
        if (socket != null) {
            ((ExecutorService) field(DoorSocket.class, socket, "executor")).shutdownNow();
            socket.close();
        }
        // The server stops last, once the client side can no longer reach it.
        LocalServer.stop();
    }

    @Test
    public void signedInStreamOutlivesTheIdleTimeoutAndCarriesApolloStanzas() throws Exception {
        String[] user = signIn();
        String jid = user[0] + "@" + AppConfig.getProperty("app.domain");
        BlockingQueue<String> connected = new LinkedBlockingQueue<>();
        BlockingQueue<StreamClient.PseudoConnectionState> states = new LinkedBlockingQueue<>();
        streamClient.onStreamConnected.addHandler(connected::add);
        streamClient.onPseudoConnectionStateChange.addHandler(states::add);

        // A successful login hands back the token it was given.
        assertEquals(user[1], login(user[0], user[1]).get(10, TimeUnit.SECONDS));
        assertEquals(jid, connected.poll(5, TimeUnit.SECONDS));
        assertTrue(streamClient.getConnectedEntities().contains(jid));

        ApolloClient apollo = new ApolloClient(streamClient);
        assertEquals(RegistrationStatus.REGISTERED,
                apollo.requestRegistrationStatus(user[0], jid, PhoneNumber.parse(NUMBER)).get(10, TimeUnit.SECONDS));

        // The client drops a socket that hears nothing for 15 s; only the pongs to its pings keep it.
        Thread.sleep(17000);
        // After 17 seconds, two beyond the 15-second idle limit, the door must still be Connected
        // on its first connect.
        assertEquals(DoorConnectionState.Connected, DoorClient.getInstance().getConnectionState());
        assertEquals(1, connects.get());
        // poll without a timeout returns at once, so the one expected state is Connected and the
        // queue must then be empty.
        assertEquals(StreamClient.PseudoConnectionState.Connected, states.poll());
        assertNull(states.poll());
        try {
            // A number the server never signed up must fail with UnknownUserException as the
            // cause.
            apollo.requestRegistrationStatus(user[0], jid, PhoneNumber.parse("+91-9800000999")).get(10, TimeUnit.SECONDS);
            throw new AssertionError("an unknown number has no registration");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof UnknownUserException);
        }
    }

    @Test
    public void aTokenTheServerDidNotIssueFailsTheLoginAsInvalidCredentials() throws Exception {
        String[] user = signIn();
        BlockingQueue<LoginError> failures = new LinkedBlockingQueue<>();
        streamClient.onStreamConnectFailed.addHandler(failures::add);

        try {
            // Prefixing not guarantees a token different from the issued one.
            login(user[0], "not" + user[1]).get(10, TimeUnit.SECONDS);
            throw new AssertionError("the door took a token it did not issue");
        } catch (ExecutionException e) {
            assertEquals(LoginError.LoginFailureReason.INVALID_CREDS, ((LoginException) e.getCause()).error.getReason());
        }
        assertEquals(LoginError.LoginFailureReason.INVALID_CREDS, failures.poll(5, TimeUnit.SECONDS).getReason());
        // No stream key may be kept for the jid after a rejected login.
        assertNull(streamClient.getStreamKey(user[0] + "@" + AppConfig.getProperty("app.domain")));
    }

    /**
     * Builds a credential for the guid on the app domain and bridges the login callback to a
     * future; errors are wrapped in LoginException to keep the LoginError.
     */
    private SettableFuture<String> login(String guid, String token) {
        SettableFuture<String> result = SettableFuture.create();
        Credential credential = new Credential(new Credential.Jid(guid, AppConfig.getProperty("app.domain"), ""), "", token);
        streamClient.login(credential, new ICallback<String, LoginError>() {
            @Override
            public void onSuccess(String loginToken) {
                result.set(loginToken);
            }

            @Override
            public void onError(LoginError error) {
                result.setException(new LoginException(error));
            }
        });
        return result;
    }

    /** Signs up the number and verifies it with the code the server issued: {guid, token}. */
    static String[] signIn() throws Exception {
        // The three routes must run in this order: the profile gives the guid, issueOtp creates
        // the code that LocalServer.otp reads, and authenticate trades that code for the token.
        String guid = (String) post("getOrCreateProfile", "{\"mobiles\":[\"" + NUMBER + "\"]}").get("guid");
        post("issueOtp", "{\"guid\":\"" + guid + "\"}");
        String token = (String) post("authenticate", "{\"guid\":\"" + guid + "\",\"password\":\"" + LocalServer.otp(NUMBER) + "\"}").get("token");
        return new String[] {guid, token};
    }

    /**
     * POSTs the JSON body over plain HTTP to the local Zeus route, fails unless the status is 200,
     * and parses the reply with Gson into a map whose string values callers read by casting.
     */
    private static Map<?, ?> post(String route, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalServer.HTTP_PORT + "/zeus/" + route).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Map.class);
        }
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField looks only at the given class, so the declaring class must be passed;
        // setAccessible lets private fields be read.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static final class LoginException extends Exception {
        final LoginError error;

        LoginException(LoginError error) {
            this.error = error;
        }
    }
}
