/*
 * Checks number registration through the Apollo service. The number the test user signed in with
 * comes back REGISTERED. A number nobody signed up with makes the returned future fail, with an
 * UnknownUserException as its cause.
 */
package co.prisalor.app.apollo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import co.dornevex.apollo.RegistrationStatus;
import co.dornevex.apollo.UnknownUserException;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApolloServiceTest {

    @Test
    public void aSignedInNumberIsRegisteredAndANumberNoOneSignedUpWithIsUnknown() throws Exception {
        SignedInApp user = new SignedInApp("1", "415558");
        ApolloService apollo = ServiceFactory.getApolloService();
        // Each future is bounded to ten seconds, so a server that never answers fails the test
        // with a timeout rather than hanging it.
        assertEquals(RegistrationStatus.REGISTERED, apollo.registerNumber(user.number).get(10, TimeUnit.SECONDS));
        try {
            // The refusal arrives through the future, so get throws an ExecutionException that
            // wraps the service's exception; reaching fail means the unknown number was accepted.
            apollo.registerNumber(new PhoneNumber("1", "4155580000")).get(10, TimeUnit.SECONDS);
            fail("a number no one signed up with is registered");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof UnknownUserException);
        }
    }
}
