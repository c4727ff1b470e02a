/*
 * Builds a signed-in user and a logged-in stream for tests, setting up the app's statics by hand
 * instead of starting the Application. The user is created, given an OTP and authenticated over
 * HTTP at the local Zeus routes. The door client, stream client and message handler are then
 * built, the door is resumed, and login waits for the door to report Connected. Construction
 * finishes only once the user's own address is among the stream's connected entities, or it fails
 * with a timeout or an assertion.
 */
package co.prisalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.config.AppConfig;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.app.AppUtils;
import co.prisalor.utils.network.NetworkUtils;

import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;
import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.config.DoorConfig;
import to.talk.doorProxy.connection.DoorConnectionState;
import to.talk.doorProxy.socket.SocketConnectionListener;
import to.talk.stream.Credential;
import to.talk.stream.StreamClient;
import to.talk.stream.config.LoginConfig;
import to.talk.stream.objects.LoginError;

/**
 * A new user signed up and verified at the local servers, logged in on a stream over the local door,
 * with the door client, stream client and message handler set up the way ConnectionService sets
 * them up.
 */
public final class SignedInStream {
    private static final String USER_AGENT = "client.example/mobile/android/";

    /**
     * The national part ranges from 10000000 to 99999998, for example "+91-9812345678", so each
     * run gets a fresh number.
     */
    public final String number = "+91-98" + (10000000 + new Random().nextInt(89999999));
    public final String guid;
    public final String token;
    public final String address;
    public final StreamClient streamClient;

    public SignedInStream() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The config is loaded before the AppConfig lookups below.
        ConfigModule.loadConfig(app.getAssets(), "1.0");
        AppUtils.initialize(app);
        KVStoreManager.setContext(app);
        NotificationUtil.init(app, android.R.drawable.ic_dialog_info, "app", 0);
        // getOrCreateProfile returns a JSON object, and its "guid" member names the new user.
        guid = (String) post("getOrCreateProfile", "{\"mobiles\":[\"" + number + "\"]}").get("guid");
        // The OTP must be issued before authenticate, which takes the OTP the local server holds
        // for this number as its password.
        post("issueOtp", "{\"guid\":\"" + guid + "\"}");
        token = (String) post("authenticate", "{\"guid\":\"" + guid + "\",\"password\":\"" + LocalServer.otp(number) + "\"}").get("token");
        // The user's own stream address is guid@domain, which the final check looks for among the
        // connected entities.
        address = guid + "@" + AppConfig.getProperty("app.domain");

        // The listener ignores connect times and errors, so a failing door shows only as the waits
        // below running out.
        DoorClient.initialize(NetworkUtils.getNetworkInfoProvider(app),
                new DoorConfig(AppConfig.getProperty("door.hostname"), AppConfig.getProperty("door.port"), USER_AGENT),
                new SocketConnectionListener() {
                    @Override
                    public void onConnectTime(long connectTook) {
                    }

                    @Override
                    public void onConnectionError(Exception e) {
                    }
                });
        streamClient = new StreamClient(app, DoorClient.getInstance(), KVStoreManager.getStreamsStore(),
                new LoginConfig(USER_AGENT, AppConfig.getAppVersionName()));
        MessageHandler.init(app, streamClient, new Intent().setClassName(app, "co.prisalor.app.ui.activities.NotificationActivity"));
        DoorClient.getInstance().resume();
        // A stream start written before the socket is up fails; the app logs in on a connected door.
        for (int i = 0; i < 500 && DoorClient.getInstance().getConnectionState() != DoorConnectionState.Connected; i++) {
            // The loop waits at most 500 × 10 ms, about 5 s, and ends silently if the door never
            // connects, so the login below then fails.
            Thread.sleep(10);
        }

        // The future turns the login callback into a blocking wait for the constructor.
        final SettableFuture<String> login = SettableFuture.create();
        // The Jid has an empty resource, and the token from authenticate serves as the credential.
        streamClient.login(new Credential(new Credential.Jid(guid, AppConfig.getProperty("app.domain"), ""), "", token),
                new ICallback<String, LoginError>() {
                    @Override
                    public void onSuccess(String loginToken) {
                        login.set(loginToken);
                    }

                    @Override
                    public void onError(LoginError error) {
                        // The login error reason becomes the exception message, so a failed login
                        // shows why.
                        login.setException(new IllegalStateException(String.valueOf(error.getReason())));
                    }
                });
        // After 10 s this throws a TimeoutException, and on a login error an ExecutionException
        // wrapping the IllegalStateException.
        login.get(10, TimeUnit.SECONDS);
        // A successful login does not yet mean the user's own entity is listed, so this polls
        // again for up to about 5 s.
        for (int i = 0; i < 500 && !streamClient.getConnectedEntities().contains(address); i++) {
            Thread.sleep(10);
        }
        assertTrue(streamClient.getConnectedEntities().contains(address));
    }

    /**
     * Sends the JSON to the local Zeus route, requires status 200 and parses the body into an
     * untyped Gson map, in which strings stay strings.
     */
    private static Map<?, ?> post(String route, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalServer.HTTP_PORT + "/zeus/" + route).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails here, before the body is read.
        assertEquals(200, http.getResponseCode());
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Map.class);
        }
    }
}
