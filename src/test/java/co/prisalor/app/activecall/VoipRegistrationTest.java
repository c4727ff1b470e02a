/*
 * After sign-in, waits until the held SIP account is registered, then checks that its password is
 * the user's token, its URI is built from the user's number, and its proxy is one of the active
 * country's proxy endpoints over TCP.
 */
package co.prisalor.app.activecall;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.psip.PJAccount;
import co.dornevex.psip.manager.SIPAccountManager;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's start registers a signed-in user's SIP account with the country's proxy and the user's token. */
@RunWith(RobolectricTestRunner.class)
public class VoipRegistrationTest {

    @Test
    public void aSignedInUsersSipAccountRegistersWithTheCountrysProxyAndTheToken() throws Exception {
        SignedInApp user = new SignedInApp("1", "415555");
        // Returns the held account only once PJSIP has an account for its URI and that account is
        // registered; until then null keeps the wait polling.
        SipAccount account = waitFor(() -> {
            SipAccount held = AccountService.getInstance(null).getAccount();
            PJAccount registered = SIPAccountManager.getInstance().getAccount(held.getUserURI());
            return registered != null && registered.isRegistered() ? held : null;
        });

        assertEquals(user.profile.getToken(), account.getPassword());
        // Dashes in the number's text form are removed before the number is put into the expected
        // SIP URI.
        assertEquals("sip:" + user.number.toString().replace("-", "") + "@voodoo.com", account.getUserURI());
        List<String> proxies = ServiceFactory.getConfigService().getProxyEndPoints(user.profile.getActiveCountry());
        // Any one of the country's proxy endpoints is accepted; on failure, the account's actual
        // proxy is the assertion message.
        assertTrue(account.getProxy(), proxies.stream().anyMatch(proxy -> account.getProxy().equals("sip:" + proxy + ";transport=TCP")));
    }
}
