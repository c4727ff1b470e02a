package co.prisalor.app;

import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;
import co.prisalor.zeus.ZeusProteusClient;
import co.prisalor.zeus.ZeusUserProfile;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * Sign-up and sign-in state. A user who has a Zeus profile (a guid) but no user name still has to
 * verify the number; the user name is the guid, stored once a verification gave a token, and with
 * it the user is signed in. A rejected token signs the user out and marks the log-out as forced, so
 * the sign-up screen clears the app's data.
 */
public class OnboardingService {
    private static final String LOG_TAG = OnboardingService.class.getSimpleName();
    private static final String USER_NAME_KEY = "user_name";
    private static final String FORCED_LOGOUT_KEY = "forced_logout";

    public final Event<Void> signupCompletedEvent = new Event<>("SignupCompleted");
    public final Event<Void> signOutTriggeredEvent = new Event<>("SignOutTriggered");

    private final KeyValueStore kvStore;
    private final ZeusService zeusService;

    public OnboardingService(KeyValueStore kvStore, ZeusService zeusService, ConnectionService connectionService) {
        this.kvStore = kvStore;
        this.zeusService = zeusService;
        connectionService.tokenExpiredEvent.addHandler(this::onTokenExpired);
    }

    public boolean hasUserName() {
        return kvStore.getString(USER_NAME_KEY) != null;
    }

    public boolean isSignedIn() {
        return hasUserName();
    }

    public boolean isProfileFetched() {
        return zeusService.getProfile().getGuid() != null;
    }

    /**
     * A number is sent with a verification request only when it is added to a signed-in account;
     * while signing up, the server verifies the profile's own number.
     */
    public boolean isNumberRequired() {
        return hasUserName();
    }

    public boolean isForcedLogOut() {
        return kvStore.getBoolean(FORCED_LOGOUT_KEY);
    }

    /**
     * Creates (or finds) the profile for the number and stores it. Resolves true when the user is
     * already signed in, false when the number still has to be verified.
     */
    public ListenableFuture<Boolean> signUp(String firstName, String lastName, final PhoneNumber phoneNumber, final String email) {
        ZeusProteusClient client = zeusService.getZeusProteusClient();
        return Futures.transform(client.createProfile(phoneNumber, firstName, lastName, email), (ZeusUserProfile result) -> {
            WiccaLogger.debug(LOG_TAG, "Profile created: " + result);
            zeusService.applyServerProfile(result, phoneNumber, email);
            return hasUserName();
        });
    }

    /**
     * The verification gave a token: it is kept in the profile and the user is signed in.
     */
    public void setToken(String token) {
        UserProfile profile = zeusService.getProfile();
        profile.setToken(token);
        zeusService.updateProfile(profile);
        kvStore.putString(USER_NAME_KEY, profile.getGuid());
        kvStore.putBoolean(FORCED_LOGOUT_KEY, false);
        WiccaLogger.info(LOG_TAG, "Signed in as " + profile.getGuid());
        signupCompletedEvent.fire(null);
    }

    public ListenableFuture<ZeusProteusClient.AccountFoundResponse> findAccount(PhoneNumber phoneNumber) {
        return zeusService.getZeusProteusClient().findAccount(phoneNumber);
    }

    /**
     * Leaving verification during sign-up drops the unverified profile, so the next start shows
     * sign-up again.
     */
    public void cancelOnboarding() {
        if (!hasUserName()) {
            zeusService.reloadProfile();
        }
    }

    /**
     * The sign-up screen starts signed out: the user name and the stored profile are dropped.
     */
    public void logout() {
        kvStore.remove(USER_NAME_KEY);
        zeusService.reloadProfile();
    }

    /**
     * Clears every store of the app off the calling thread, then the profile held in memory.
     */
    public ListenableFuture<Void> clearDataAsync() {
        final SettableFuture<Void> future = SettableFuture.create();
        ExecutorUtils.runOnBackgroundPool(() -> {
            try {
                ConManService.clearAllStores();
                KVStoreManager.clearAllStores();
                zeusService.reloadProfile();
                future.set(null);
            } catch (RuntimeException e) {
                future.setException(e);
            }
        });
        return future;
    }

    private void onTokenExpired(Void v) {
        if (hasUserName()) {
            WiccaLogger.info(LOG_TAG, "Token rejected, signing out");
            kvStore.putBoolean(FORCED_LOGOUT_KEY, true);
            kvStore.remove(USER_NAME_KEY);
            zeusService.reloadProfile();
            signOutTriggeredEvent.fire(null);
        }
    }
}
