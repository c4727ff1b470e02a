/*
 * Registers the device for push messages after authentication and reports the registration id to
 * the server and to Konotor. start builds a RavenClient over the connection's stream client and
 * runs fetchRegistrationId on the background pool. On success, the id is queued for sending to
 * Raven once the stream client is authorized, and is passed to konotorService. On failure, the
 * error is only logged. The id is cached in the key-value store together with the app version
 * name, so GCM registration happens only when no id is stored or the version has changed.
 */
package co.prisalor.app.push;

import android.content.Context;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.KonotorService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.push.RavenClient;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.IOException;

public class PushService implements PostAuthInitializedService {

    /**
     * REGISTRATION_ID_KEY and APP_VERSION_KEY are key-value store keys. SENDER_ID is the name of a
     * config property, not the sender id itself.
     */
    private static final String LOG_TAG = PushService.class.getSimpleName(), REGISTRATION_ID_KEY = "registration_id",
            APP_VERSION_KEY = "app_version", SENDER_ID = "gcm.sender.id";
    private final GoogleCloudMessaging gcm;
    /**
     * This field is assigned in start, not the constructor, so start must run before sendToRaven
     * is called.
     */
    private RavenClient ravenClient;
    private final ZeusService zeusService;
    private final KonotorService konotorService;
    private final ConnectionService connectionService;
    private final KeyValueStore kvStore;

    public PushService(Context context, ZeusService zeusService, KonotorService konotorService, ConnectionService connectionService, KeyValueStore kvStore) {
        this.zeusService = zeusService;
        this.konotorService = konotorService;
        this.connectionService = connectionService;
        this.kvStore = kvStore;
        this.gcm = GoogleCloudMessaging.getInstance(context);
    }

    @Override
    public void start() {
        this.ravenClient = new RavenClient(connectionService.getStreamClient());
        // gcm.register is a blocking network call that can throw IOException, so the fetch runs on
        // the background pool. The listening decorator turns the result into a ListenableFuture
        // for the callback below.
        ListenableFuture<String> registrationIdF = MoreExecutors.listeningDecorator(ExecutorUtils.getBackgroundPool()).submit(() -> fetchRegistrationId());

        Futures.addCallback(registrationIdF, new FutureCallback<String>() {
            @Override
            public void onSuccess(String registrationId) {
                // This also runs when the id came from the cache, so every start resends the id to
                // the servers and to Konotor.
                sendRegistrationToServers(registrationId);
                konotorService.updateGcmKey(registrationId);
            }

            @Override
            public void onFailure(Throwable throwable) {
                WiccaLogger.error(LOG_TAG, "Registration failed. Reason : " + throwable);
            }
        });
    }

    /**
     * Returns the cached id when it is still valid, otherwise registers afresh. An IOException
     * from register fails the future and lands in onFailure.
     */
    String fetchRegistrationId() throws IOException {
        String registrationId = getStoredRegistrationId();
        // Example: the stored id exists but was saved under version "2.0" and the app now reports
        // "2.1". getStoredRegistrationId returns null, so the device registers again and both keys
        // are overwritten.
        if (Strings.isNullOrEmpty(registrationId)) {
            String senderId = AppConfig.getProperty(SENDER_ID);
            registrationId = gcm.register(senderId);

            WiccaLogger.info(LOG_TAG, "Device Registered : " + registrationId);
            // Persist the regID - no need to register again...
            kvStore.putString(REGISTRATION_ID_KEY, registrationId);
            // The version is saved alongside the id so that a later start can detect an upgrade
            // and discard the id.
            kvStore.putString(APP_VERSION_KEY, AppConfig.getAppVersionName());

        }
        return registrationId;
    }

    private void sendRegistrationToServers(String registrationId) {
        // The user id and token are read now, when registration completes, and captured for the
        // deferred send.
        final String userId = zeusService.getProfile().getAddress();
        final String authToken = zeusService.getProfile().getToken();
        // The send is handed to StreamClientUtils.runOnceWhenAuthorized instead of being made
        // directly, which ties it to the stream client's authorization state.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> sendToRaven(userId, authToken, registrationId));
    }

    void sendToRaven(String userId, String authToken, String registrationId) {
        ravenClient.sendGcmRegistrationId(userId, authToken, registrationId);
    }

    /**
     * Returns null when no id is stored or when the stored version differs from the current one,
     * and returns the stored id otherwise.
     */
    private String getStoredRegistrationId() {
        String registrationId = null;
        registrationId = kvStore.getString(REGISTRATION_ID_KEY);
        if (Strings.isNullOrEmpty(registrationId)) {
            // If there is no registrationId, register...
            WiccaLogger.info(LOG_TAG, "Registration ID not found");
            return null;
        }
        // Check if app was updated; if it was, the stored Id is no longer valid...
        String registeredVersion = kvStore.getString(APP_VERSION_KEY);
        String appVersion = AppConfig.getAppVersionName();
        // A missing stored version makes equals return false, so that case also forces
        // re-registration.
        if (!appVersion.equals(registeredVersion)) {
            WiccaLogger.info(LOG_TAG, "Application version changed");
            return null;
        }
        return registrationId;
    }

}
