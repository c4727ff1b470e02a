/*
 * Robolectric test of UpdateService against the local test server, run under a plain Application
 * so that only what the test sets up is in place. check() sets the latest and minimum versions the
 * server should report through system properties, then waits up to ten seconds for onSuccess.
 * checkFails() waits the same time for onError. The single test walks the service through no
 * update, an optional update and a critical update. It then shows that a missing server, or an
 * answer without the flags, fails the check and leaves the stored answer as it was.
 */
package co.prisalor.apputils.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.utils.ICallback;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateServiceTest {

    @Test
    public void theCheckTellsACriticalAnOptionalOrNoUpdateFromTheServersVersions() throws Exception {
        LocalServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The app version is loaded as 1.0, and the cases below follow from it. A latest version
        // of 1.1 is an optional update, and a minimum of 1.5 makes the update critical.
        ConfigModule.loadConfig(app.getAssets(), "1.0");
        KVStoreManager.setContext(app);
        // The service keeps its answer in the update-service store, which the failure cases check
        // is left unchanged.
        UpdateService updateService = new UpdateService(app, KVStoreManager.getUpdateServiceStore());

        // Latest and minimum both equal the app's version, so there is nothing to apply.
        check(updateService, "1.0", "1.0");
        assertEquals(false, updateService.isUpdateToBeApplied());
        assertEquals(false, updateService.isCriticalUpdate());

        check(updateService, "1.1", "1.0");
        assertEquals(true, updateService.isUpdateToBeApplied());
        assertEquals(false, updateService.isCriticalUpdate());

        // A minimum above 1.0 makes the update critical, and right after this answer no mandatory
        // check is reported as due.
        check(updateService, "2.0", "1.5");
        assertEquals(true, updateService.isUpdateToBeApplied());
        assertEquals(true, updateService.isCriticalUpdate());
        assertEquals(false, updateService.isMandatoryUpdateCheckDue());

        // Without an answer the check reports failure through onError and the stored answer stays.
        LocalServer.stop();
        checkFails(updateService);
        assertEquals(true, updateService.isCriticalUpdate());

        // An answer without the flags is a failure too.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", LocalServer.HTTP_PORT), 0);
        server.createContext("/", exchange -> {
            // A declared length of 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            checkFails(updateService);
        } finally {
            // Stopping in finally frees the port even when the check fails its assertion.
            server.stop(0);
        }
        assertEquals(true, updateService.isCriticalUpdate());
    }

    /** A failed check is reported through onError. */
    private static void checkFails(UpdateService updateService) throws InterruptedException {
        // Only onError counts the latch down. A success does nothing, so it ends in the ten-second
        // timeout and assertTrue fails.
        final CountDownLatch failed = new CountDownLatch(1);
        updateService.checkForUpdates(new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(Void result) {
                failed.countDown();
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }

    /** A stored answer is reported through onSuccess. */
    private static void check(UpdateService updateService, String latest, String minimum) throws InterruptedException {
        System.setProperty("localserver.latestVersion", latest);
        System.setProperty("localserver.minimumVersion", minimum);
        // The mirror of checkFails: only onSuccess counts down, so an error or no answer fails
        // after ten seconds.
        final CountDownLatch answered = new CountDownLatch(1);
        updateService.checkForUpdates(new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void result) {
                answered.countDown();
            }

            @Override
            public void onError(Void result) {
            }
        });
        assertTrue(answered.await(10, TimeUnit.SECONDS));
    }
}
