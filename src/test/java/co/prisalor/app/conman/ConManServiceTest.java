/*
 * Tests price lookup through ConMan. A number is priced from its country's table, and a country
 * with no table is priced number by number. Prices cached in per-route JSON stores are served
 * while the route's sync time is later than the server's last price change. Setting that time back
 * before the change makes syncSellingPrices drop the cache, so the next lookup fetches the
 * server's price again.
 */
package co.prisalor.app.conman;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.conman.client.exceptions.InsufficientInfoException;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConManServiceTest {
    private static final PhoneNumber LONDON = new PhoneNumber("44", "2079460123");

    @Test
    public void aNumberIsPricedFromItsCountrysTableAndOneOutsideEveryTableOnItsOwn() throws Exception {
        new SignedInApp("1", "415555");
        ConManService conMan = ServiceFactory.getConManService();

        // London is priced from the GB table, with effective and label prices both 0.02.
        PriceInfo london = conMan.getPrice(LONDON, CallFlowType.CALL_OUT).get(10, TimeUnit.SECONDS);
        assertEquals(0.02f, london.effectivePrice, 1e-4);
        assertEquals(0.02f, london.labelPrice, 1e-4);
        // No country table for France: the single number's call-back price, both legs.
        PriceInfo paris = conMan.getPrice(new PhoneNumber("33", "142685300"), CallFlowType.CALL_BACK).get(10, TimeUnit.SECONDS);
        // The call-back price for Paris covers both legs and comes to 0.225.
        assertEquals(0.225f, paris.effectivePrice, 1e-4);
    }

    @Test
    public void aCachedPriceHoldsWhileInSyncAndIsFetchedAgainOnceTheServersPricesChanged() throws Exception {
        new SignedInApp("1", "415556");
        ConManService conMan = ServiceFactory.getConManService();
        // Waits until a server price change time has been stored, so the cached price below can be
        // dated after it.
        waitFor(() -> KVStoreManager.getConmanStore().getLong("last_price_change_time") > 0 ? true : null);
        // A price kept from an earlier sync, which is newer than the server's last price change.
        String route = ConManService.buildStoreKey("", "US", "GB", CallFlowType.CALL_OUT);
        // The route key is built from an empty first part, US to GB and CALL_OUT. The price store
        // is named with the conman_price_resolver_ prefix plus this key, and the route's sync time
        // in the country store uses the same key.
        JsonKVStore prices = KVStoreManager.openJsonStore("conman_price_resolver_" + route);
        // The cached 0.5 differs from the server's 0.02, so the test can tell which one was
        // served.
        prices.putObject(LONDON.getFormattedNumber(), new PriceInfo(0.5f, 0.5f, 1));
        // A number kept as having no price, read back from the store.
        PhoneNumber unpriced = new PhoneNumber("44", "2079460124");
        // UNAVAILABLE_PRICE_INFO is kept for this number, and reading it back makes the lookup
        // fail with InsufficientInfoException.
        prices.putObject(unpriced.getFormattedNumber(), PriceInfo.UNAVAILABLE_PRICE_INFO);
        // Marking the route as synced now, after the server's last change, keeps the cached prices
        // valid.
        KVStoreManager.openJsonStore("conman_country").putLong("last_synced_time" + route, System.currentTimeMillis());
        assertEquals(0.5f, conMan.getPrice(LONDON, CallFlowType.CALL_OUT).get(10, TimeUnit.SECONDS).effectivePrice, 1e-4);
        try {
            conMan.getPrice(unpriced, CallFlowType.CALL_OUT).get(10, TimeUnit.SECONDS);
            fail("a number with no price was priced");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof InsufficientInfoException);
        }

        // Synced before the server's last change: the next sync drops the kept prices.
        KVStoreManager.openJsonStore("conman_country").putLong("last_synced_time" + route, 1);
        conMan.syncSellingPrices();
        waitFor(() -> {
            try {
                // Polls until the price drops below 0.1, meaning the server's 0.02 has replaced
                // the cached 0.5.
                return conMan.getPrice(LONDON, CallFlowType.CALL_OUT).get(10, TimeUnit.SECONDS).effectivePrice < 0.1f ? true : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
