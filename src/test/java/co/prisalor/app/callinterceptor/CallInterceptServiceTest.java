/*
 * Checks two decisions made from server and device state. The first is whether the intercept
 * service takes over a dialled number: it does for an international number, but not for the local
 * number Confundo maps that number to. The second is whether the roaming service sees the device
 * as abroad: a network in another country counts as roaming, and returning to the home network
 * also switches off the stored roaming mode preference.
 */
package co.prisalor.app.callinterceptor;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallInterceptServiceTest {

    @Test
    public void anInternationalNumberIsInterceptedButNotTheLocalNumberItIsMappedTo() throws Exception {
        new SignedInApp("1", "415564");
        // Interception relies on the US call flows fetched from the server, so the test polls
        // until they are present.
        waitFor(() -> ServiceFactory.getConfigService().hasCallFlows("US") ? true : null);
        CallInterceptService intercept = ServiceFactory.getCallInterceptService();
        PhoneNumber london = new PhoneNumber("44", "2079460123");
        assertTrue(intercept.shouldIntercept(london));

        // Resolving London gives the local number it maps to for this caller.
        PhoneNumber local = ServiceFactory.getConfundoService().resolveLocalNumber(london).get(10, TimeUnit.SECONDS);
        // Dialling that mapped local number must not be intercepted a second time.
        assertFalse(intercept.shouldIntercept(local));
    }

    @Test
    public void aNetworkAbroadIsRoamingAndTheHomeNetworkEndsRoamingMode() throws Exception {
        SignedInApp user = new SignedInApp("1", "415565");
        RoamingWarnService roaming = ServiceFactory.getRoamingWarnService();
        UserPreferenceService preferences = ServiceFactory.getUserPreferenceService();
        TelephonyManager phone = (TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(phone).setNetworkCountryIso("gb");
        // Each change of emulated network country is followed by updateRoamingStatus before the
        // roaming state is read.
        roaming.updateRoamingStatus(false);
        assertTrue(roaming.isRoamingInternationally());
        // Roaming mode is switched on while abroad so that the return home can be seen to clear
        // it.
        preferences.setRoamingModeEnabled(true);

        shadowOf(phone).setNetworkCountryIso("us");
        roaming.updateRoamingStatus(false);
        assertFalse(roaming.isRoamingInternationally());
        assertFalse(preferences.isRoamingModeEnabled());
    }
}
