package co.prisalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.VerificationService;
import co.prisalor.app.ui.activities.FavoritesTourActivity;
import co.prisalor.app.ui.activities.WiFiTourActivity;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.UserProfile;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.robolectric.RuntimeEnvironment;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import localserver.LocalServer;
import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.connection.DoorConnectionState;

/**
 * The app started from its Application against the local servers, with a new user signed up and
 * verified by the code the server issued, the way the verification screen does it; signed in, the
 * post-auth services start and log the user in on the door. The user is past the first run's one-time screens.
 */
public final class SignedInApp {
    public final WiccaApplication app;
    public final PhoneNumber number;
    public final UserProfile profile;

    /** A new number of the country, e.g. ("1", "415555") gives +1-415555NNNN. */
    public SignedInApp(String countryCode, String nationalPrefix) throws Exception {
        LocalServer.start();
        app = (WiccaApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        app.awaitInitialization();
        number = new PhoneNumber(countryCode, nationalPrefix + (1000 + new Random().nextInt(8999)));
        // The country's configuration decides between OTP and missed-call verification. The app
        // fetches it at start, which may be before this test started the local server.
        String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(countryCode));
        if (ServiceFactory.getConfigService().getProxyEndPoints(region).isEmpty()) {
            ServiceFactory.getConfigService().start();
        }
        waitFor(() -> ServiceFactory.getConfigService().getProxyEndPoints(region).isEmpty() ? null : true);
        ServiceFactory.getOnboardingService().signUp("Ada", "Lovelace", number, "ada@example.com").get(10, TimeUnit.SECONDS);
        profile = ServiceFactory.getZeusService().getProfile();
        VerificationService verification = ServiceFactory.getVerificationService();
        verification.initiateSession(profile.getGuid(), number).get(10, TimeUnit.SECONDS);
        profile.setDeviceId(DeviceIdUtil.getEncryptedDeviceId(app));
        // The door is connected first: its stream handler forgets the streams started while it is
        // still connecting, and the services' packets would then find no stream.
        DoorClient.getInstance().resume();
        waitFor(() -> DoorClient.getInstance().getConnectionState() == DoorConnectionState.Connected ? true : null);
        verification.fetchToken(profile.getGuid(), LocalServer.otp(number.toString()), profile.getDeviceId(), number).get(10, TimeUnit.SECONDS);
        // Signed in, the post-auth services start, and with them the stream login.
        waitFor(() -> StreamClientUtils.getInstance().isUserOnStream() ? true : null);
        // Past the first run: the home screen's one-time screens were dismissed.
        KVStoreManager.getDefaultStore().putBoolean(WiFiTourActivity.HAS_SHOWN_WIFI_TOUR_KEY, true);
        KVStoreManager.getDefaultStore().putBoolean(FavoritesTourActivity.HAS_SHOWN_FAVORITES_TOUR_KEY, true);
        ServiceFactory.getUserPreferenceService().markIndiaDomesticInterstitialShown();
        ServiceFactory.getUserPreferenceService().markWifiRoamingInterstitialShown();
    }

    /** Polls for up to 15 s until the value is there. */
    public static <T> T waitFor(Supplier<T> value) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
