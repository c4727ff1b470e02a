/*
 * Tests how Confundo resolves a dialled foreign number to a local number and how it keeps its
 * mappings. A London destination resolves to a number in the caller's country, and once that
 * mapping is recorded, the neighbouring destination resolves to the neighbouring local number.
 * Caller mappings synced from the server are written to the Confundo stores, so a new service
 * built over the same stores already sees them.
 */
package co.prisalor.app.confundo;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConfundoServiceTest {

    @Test
    public void aDestinationGetsALocalNumberOfTheCallersCountryThatItsOddNeighbourShares() throws Exception {
        new SignedInApp("1", "415559");
        ConfundoService confundo = ServiceFactory.getConfundoService();
        PhoneNumber local = confundo.resolveLocalNumber(new PhoneNumber("44", "2079460120")).get(10, TimeUnit.SECONDS);
        // A US caller dialling London gets a local number with calling code 1.
        assertEquals(new PhoneNumber("1", "2025550110"), local);
        // Dialling the local number itself is dialling a mapped number; the mapping is kept as the
        // reply is handed on.
        waitFor(() -> confundo.hasDestinationMapping(local) ? true : null);
        // The destination ending 21 resolves to the local number ending 11, and must do so within
        // one second.
        assertEquals(new PhoneNumber("1", "2025550111"),
                confundo.resolveLocalNumber(new PhoneNumber("44", "2079460121")).get(1, TimeUnit.SECONDS));
    }

    @Test
    public void callerMappingsFromTheServerAreKeptForTheNextStart() throws Exception {
        SignedInApp user = new SignedInApp("1", "415560");
        ConfundoService confundo = ServiceFactory.getConfundoService();
        // The user dials their own number, so the server maps the user as a caller to themselves.
        PhoneNumber local = confundo.resolveLocalNumber(user.number).get(10, TimeUnit.SECONDS);
        // Fetches caller mappings from the server, which should now include the user mapped to the
        // local number just resolved.
        confundo.syncCallerIds();
        waitFor(() -> confundo.isCallerMapped(local) ? true : null);

        // A second service built over the same two KV stores, with null passed for one dependency,
        // must read back what the first one wrote.
        ConfundoService nextStart = new ConfundoService(ServiceFactory.getZeusService(), ServiceFactory.getConnectionService(),
                ServiceFactory.getUpdateService(), null, KVStoreManager.getConfundoStore(), KVStoreManager.getConfundoCliStore());
        assertTrue(nextStart.isCallerMapped(local));
    }
}
