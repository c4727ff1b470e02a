/*
 * Checks the country configuration that ConfigService fetches from the server: call flows for
 * international and national calls, conference support, missed-call verification and proxy
 * endpoints, each keyed by country code. Once the server's configs are stored, a second
 * ConfigService built over the same country data store reads the same flows. The list of country
 * names and the list of calling codes share one order.
 */
package co.prisalor.app.conman;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.app.constants.CallFlowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConfigServiceTest {

    @Test
    public void countryConfigsComeFromTheServerAndAreKeptForTheNextStart() throws Exception {
        new SignedInApp("1", "415557");
        ConfigService config = ServiceFactory.getConfigService();
        // The configs arrive after sign-in, so the test polls until US has call flows.
        waitFor(() -> config.hasCallFlows("US") ? true : null);

        // Both the order and the content of the list are compared, and the lookup is given
        // lowercase us while the wait used US.
        assertEquals(Arrays.asList(CallFlowType.CALL_OUT, CallFlowType.CALL_BACK, CallFlowType.VOIP_OUT, CallFlowType.CONFERENCE,
                CallFlowType.P2P),
                config.getInternationalCallFlows("us"));
        assertTrue(config.isConferenceSupported("US"));
        // IN has no call flows yet has missed-call verification enabled, while US is the other way
        // round.
        assertFalse(config.hasCallFlows("IN"));
        assertTrue(config.isMissedCallVerificationEnabled("IN"));
        assertFalse(config.isMissedCallVerificationEnabled("US"));
        assertEquals(Collections.singletonList("127.0.0.1:5060"), config.getProxyEndPoints("GB"));
        // FR has no flows at all, which also counts as having at most one.
        assertTrue(config.getAllCallFlows("FR").isEmpty());
        assertTrue(config.hasAtMostOneCallFlow("FR"));

        // Built directly over the stored country data and the Zeus service, it must read GB's
        // national flows without a new fetch.
        ConfigService nextStart = new ConfigService(KVStoreManager.getCountryDataStore(), ServiceFactory.getZeusService());
        assertEquals(Arrays.asList(CallFlowType.CALL_BACK, CallFlowType.VOIP_OUT, CallFlowType.P2P), nextStart.getNationalCallFlows("GB"));
        // Names and calling codes of the supported countries line up.
        assertEquals("+44", config.getCountryCodes().get(config.getCountries().indexOf("United Kingdom")));
        // Supported countries are listed by letter code, so GB appears here, while the lists
        // checked above hold names and plus-prefixed calling codes at matching indexes.
        assertTrue(config.getSupportedCountryCodes().contains("GB"));
    }
}
