/*
 * Each step waits up to 10 seconds. Callback-style calls are bridged to SettableFutures, and the
 * error object passed to onError is carried in a FailureException so that failure can hand it back
 * for comparison. Codes are read straight from the local server.
 */
package co.prisalor.zeus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.config.AppConfig;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.AppUtils;

import com.google.common.util.concurrent.SettableFuture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/**
 * Sign-up and sign-in as the app's Zeus client speaks them to the local backend: the profile for a
 * number, the code issued for it, the token that only the right code earns, and a second number
 * added with its own code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZeusProteusClientTest {
    private Application app;
    private ZeusProteusClient client;

    /**
     * Order matters: the server is started and config is loaded before AppConfig is read for the
     * secure Zeus URL, and AppUtils and KVStoreManager get the context before the client is built.
     */
    @Before
    public void startClient() {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        ConfigModule.loadConfig(app.getAssets(), "1.0");
        AppUtils.initialize(app);
        KVStoreManager.setContext(app);
        client = new ZeusProteusClient(app, AppConfig.getProperty("protocol.secure")
                + AppConfig.getProperty("proteus.global.endpoint") + AppConfig.getProperty("endpoint.suffix.zeus"));
    }

    @Test
    public void aNewNumberGetsAProfileOnlyItsCodeEarnsATokenAndASecondNumberIsAddedWithItsCode() throws Exception {
        // line lies in 100 to 899, so the number changes between runs, and with line + 1 for the
        // second number both keep ten digits after the prefix, for example 7700900512 and
        // 7700900513.
        int line = 100 + (int) (Math.random() * 800);
        PhoneNumber number = new PhoneNumber("44", "7700900" + line);
        assertNull(client.findAccount(number).get(10, TimeUnit.SECONDS));
        ZeusUserProfile profile = client.createProfile(number, "Ada", "Lovelace", "ada@example.com").get(10, TimeUnit.SECONDS);
        assertEquals(number, profile.getPrimaryMobile());
        assertEquals("Ada", profile.getFirstName());
        assertEquals(number.getFormattedNumber(), client.findAccount(number).get(10, TimeUnit.SECONDS).getPrimaryNumber());

        SettableFuture<Void> issued = SettableFuture.create();
        // A null number with false asks for a code for the profile's own number; the later request
        // passes the new number and true.
        client.requestOtp(profile.getGuid(), null, false, callback(issued));
        issued.get(10, TimeUnit.SECONDS);
        String otp = LocalServer.otp(number.getFormattedNumber());
        String deviceId = DeviceIdUtil.getEncryptedDeviceId(app);

        SettableFuture<String> refused = SettableFuture.create();
        // The wrong code is chosen to differ from the real one: 000000 unless the server issued
        // exactly that, then 111111.
        client.authenticate(profile.getGuid(), otp.equals("000000") ? "111111" : "000000", deviceId, false, callback(refused));
        assertEquals(ZeusProteusClient.AuthenticateCallFailureReason.invalid_session, failure(refused));

        SettableFuture<String> token = SettableFuture.create();
        client.authenticate(profile.getGuid(), otp, deviceId, false, callback(token));
        assertNotNull(token.get(10, TimeUnit.SECONDS));


        PhoneNumber second = new PhoneNumber("44", "7700900" + (line + 1));
        SettableFuture<Void> secondIssued = SettableFuture.create();
        client.requestOtp(profile.getGuid(), second, true, callback(secondIssued));
        secondIssued.get(10, TimeUnit.SECONDS);
        // addMobile takes the token earned above and the code issued for the second number, and
        // the first number stays primary.
        ZeusUserProfile updated = client.addMobile(token.get(), second, null, LocalServer.otp(second.getFormattedNumber())).get(10, TimeUnit.SECONDS);
        assertTrue(updated.getMobiles().contains(second));
        assertEquals(number, updated.getPrimaryMobile());
    }

    /**
     * Bridges an ICallback to a future: success sets the value, and an error is wrapped in
     * FailureException so the raw error object survives inside ExecutionException.
     */
    private static <T, E> ICallback<T, E> callback(final SettableFuture<T> future) {
        return new ICallback<T, E>() {
            @Override
            public void onSuccess(T result) {
                future.set(result);
            }

            @Override
            public void onError(E error) {
                future.setException(new FailureException(error));
            }
        };
    }

    /**
     * Returns the error object from a failed future; a success throws AssertionError, and a
     * timeout escapes as TimeoutException.
     */
    private static Object failure(SettableFuture<?> future) throws Exception {
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            return ((FailureException) e.getCause()).error;
        }
        throw new AssertionError("no failure");
    }

    private static final class FailureException extends Exception {
        final Object error;

        FailureException(Object error) {
            this.error = error;
        }
    }
}
