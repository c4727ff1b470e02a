/*
 * Checks the balance that Kuber holds. A fresh user's fetched balance is zero, and the conversion
 * rate is synced. A balance set on the local server is pushed to the app, which raises
 * balanceChangeEvent and updates the Zeus profile.
 */
package co.prisalor.app.kuber;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;

import com.google.common.util.concurrent.SettableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class KuberServiceTest {

    @Test
    public void balanceIsNoneUntilBillingSetsOneAndItsPushReachesTheProfile() throws Exception {
        SignedInApp user = new SignedInApp("91", "98200");
        KuberService kuber = ServiceFactory.getKuberService();
        SettableFuture<Float> balance = SettableFuture.create();
        // fetchBalance reports through a callback, so a SettableFuture turns that callback into a
        // value the test can wait on.
        kuber.fetchBalance(balance::set);
        // A user with no billing set reads exactly zero. Next, the supplier yields null while the
        // rate is zero or less, and waitFor hands back the rate, 83, once it turns positive.
        assertEquals(0f, balance.get(10, TimeUnit.SECONDS), 0);
        // Synced once the stream is authorized: rupees per dollar.
        assertEquals(83f, waitFor(() -> kuber.getConversionRate() > 0 ? kuber.getConversionRate() : null), 0.001);

        BlockingQueue<Float> changes = new LinkedBlockingQueue<>();
        // A blocking queue collects each pushed balance, so poll can wait up to ten seconds for
        // the first one.
        kuber.balanceChangeEvent.addHandler(changes::add);
        LocalServer.setBalance(user.profile.getGuid(), 2.5f);
        assertEquals(2.5f, changes.poll(10, TimeUnit.SECONDS), 0.001);
        // The same pushed value must also reach the stored profile.
        assertEquals(2.5f, ServiceFactory.getZeusService().getProfile().getBalance(), 0.001);
    }
}
