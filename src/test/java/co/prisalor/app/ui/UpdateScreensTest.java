/*
 * Checks how update-check answers from the local server decide the screen MainActivity hands the
 * user to, and what the update screens then do. The server's minimum and latest versions are set
 * through system properties before a check and cleared after each test. Tests poll with waitFor
 * until the update service holds an answer. They then start MainActivity and read either the next
 * started intent or the latest dialog.
 */
package co.prisalor.app.ui;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.CriticalUpdateAvailableActivity;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.MandatoryUpdateCheckActivity;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.kvstore.BasicKVStore;
import co.prisalor.kvstore.KeyValueStore;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

/** The update check's answer decides the screen the app opens on, and the update screens act on it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {

    @After
    public void serverVersions() {
        // System properties outlive a test, so a version left set would change the update answers
        // seen by later tests.
        System.clearProperty("localserver.minimumVersion");
        System.clearProperty("localserver.latestVersion");
    }

    @Test
    public void aCriticalUpdateBlocksTheAppAndItsButtonOpensTheStore() throws Exception {
        SignedInApp user = new SignedInApp("1", "415561");
        // Sets a minimum version of 2.0; the wait below expects this to make the update critical.
        System.setProperty("localserver.minimumVersion", "2.0");
        ServiceFactory.getUpdateService().checkForUpdates(null);
        // The lambda returns null rather than false until the answer is in, the form in which
        // waitFor is given conditions throughout these tests.
        waitFor(() -> ServiceFactory.getUpdateService().isCriticalUpdate() ? true : null);

        Intent next = open(new Intent(user.app, MainActivity.class));
        assertEquals(CriticalUpdateAvailableActivity.class.getName(), next.getComponent().getClassName());
        Activity critical = Robolectric.buildActivity(CriticalUpdateAvailableActivity.class, next).setup().get();
        critical.findViewById(R.id.update_button).performClick();
        assertEquals("market://details?id=co.prisalor", shadowOf(critical).getNextStartedActivity().getDataString());
    }

    @Test
    public void aCriticalAnswerThatComesBeforeTheFirstStartHasReadItsVersionIsKept() {
        // Starts the server and waits for the application to finish initialising, without signing
        // any user in.
        LocalServer.start();
        ((WiccaApplication) RuntimeEnvironment.getApplication()).awaitInitialization();
        System.setProperty("localserver.minimumVersion", "2.0");
        // A store slow to read, as on a busy first start: the server answers meanwhile.
        KeyValueStore slowStore = new BasicKVStore(RuntimeEnvironment.getApplication(), "first_start") {
            @Override
            public String getString(String key) {
                // Each read sleeps 1.5 s, so the server's critical answer can arrive while the
                // service is still reading its first-start values; the test passes only if that
                // answer is kept.
                Uninterruptibles.sleepUninterruptibly(1500, TimeUnit.MILLISECONDS);
                return super.getString(key);
            }
        };
        // A new service over the slow store, separate from the one ServiceFactory hands out.
        UpdateService firstStart = new UpdateService(RuntimeEnvironment.getApplication(), slowStore);
        waitFor(() -> firstStart.isCriticalUpdate() ? true : null);
    }

    @Test
    public void aMandatoryCheckIsDueAfterAWeekWithoutAnAnswerAndOnlyAnAnswerLetsTheUserIn() throws Exception {
        SignedInApp user = new SignedInApp("1", "415562");
        // Waits until a first successful check is stored, so the values written below replace it
        // instead of being replaced by it.
        waitFor(() -> KVStoreManager.getUpdateServiceStore().contains("lastSuccessfulUpdateCheckTime") ? true : null);
        KeyValueStore store = KVStoreManager.getUpdateServiceStore();
        // Eight days in milliseconds, computed as a long, puts both times beyond a week.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        // Moving both the first schedule and the last success back makes the check overdue with no
        // recent answer.
        store.putLong("firstUpdateScheduleTime", eightDaysAgo);
        store.putLong("lastSuccessfulUpdateCheckTime", eightDaysAgo);

        Intent next = open(new Intent(user.app, MainActivity.class));
        assertEquals(MandatoryUpdateCheckActivity.class.getName(), next.getComponent().getClassName());
        Activity check = Robolectric.buildActivity(MandatoryUpdateCheckActivity.class, next).setup().get();

        // With the server's HTTP down the check fails: a toast reports it, and no screen is
        // started, so the user stays on the check.
        LocalServer.setHttpUp(false);
        check.findViewById(R.id.update_button).performClick();
        assertEquals(user.app.getString(R.string.unable_to_check_for_updates), waitFor(ShadowToast::getTextOfLatestToast));
        assertEquals(null, shadowOf(check).getNextStartedActivity());

        // Once the server answers again, the same button lets the user through to MainActivity.
        LocalServer.setHttpUp(true);
        check.findViewById(R.id.update_button).performClick();
        Intent main = waitFor(() -> shadowOf(check).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void anOptionalUpdateIsOfferedAtMostOnceADay() throws Exception {
        SignedInApp user = new SignedInApp("1", "415571");
        // Only a latest version is set, with no minimum, so the update is offered rather than
        // forced.
        System.setProperty("localserver.latestVersion", "1.1");
        ServiceFactory.getUpdateService().checkForUpdates(null);
        waitFor(() -> ServiceFactory.getUpdateService().isUpdateToBeApplied() ? true : null);

        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(user.app.getString(R.string.update_available), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started intent is polled, because it may only appear after the click has returned.
        assertEquals("market://details?id=co.prisalor", waitFor(() -> shadowOf(main).getNextStartedActivity()).getDataString());

        // Clears recorded dialogs, so a null latest dialog on the next start means no offer was
        // made.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(user.app, MainActivity.class)).setup();
        assertNull("not offered again the same day", ShadowDialog.getLatestDialog());
    }

    /** Opens the screen and returns the one it hands the user on to. */
    private static Intent open(Intent intent) {
        Activity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Only the first intent the screen started is returned; it is null if the screen started
        // none.
        return shadowOf(screen).getNextStartedActivity();
    }
}
