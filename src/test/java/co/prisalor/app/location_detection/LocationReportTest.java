/*
 * Checks the location report sent when the app comes to the foreground. Firing appInForeground and
 * then simulating a network-provider fix makes the app send the latitude and network country to
 * the local server, and log a user_current_country analytics event. A second foreground on the
 * same day sends nothing new, so the first latitude stays.
 */
package co.prisalor.app.location_detection;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import co.prisalor.app.SignedInApp;
import co.prisalor.utils.app.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import localserver.LocalServer;

/** Coming to the foreground, the app reports where the device is, once a day. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

    @Test
    public void theFirstForegroundOfTheDayReportsTheNetworkLocationAndItsCountry() throws Exception {
        SignedInApp user = new SignedInApp("1", "415566");
        String guid = user.profile.getGuid();
        // The network country set here is the value the report carries as user_current_country.
        shadowOf((TelephonyManager) user.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        LocationManager locations = (LocationManager) user.app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled, and both simulated fixes come from it.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        AppUtils.getInstance().appInForeground.fire(null);
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, at(37.77, -122.42));
        // The supplier yields null until the server holds a location for this guid.
        Map<String, String> reported = waitFor(() -> LocalServer.location(guid));
        assertEquals("37.77", reported.get("latitude"));
        assertEquals("us", reported.get("user_current_country"));
        // The same country is also logged as an analytics event for this user.
        Map<String, String> event = waitFor(() -> LocalServer.medusaEvents().stream()
                .filter(e -> guid.equals(e.get("guid")) && "user_current_country".equals(e.get("eventName"))).findFirst().orElse(null));
        assertEquals("us", event.get("country"));

        // Later the same day the app asks for no location.
        AppUtils.getInstance().appInForeground.fire(null);
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, at(51.5, -0.12));
        // Nothing is expected to arrive, so there is nothing to poll for; a fixed half-second
        // pause allows for a late report before the check.
        Thread.sleep(500);
        // The stored latitude must still be 37.77, not the 51.5 of the later fix.
        assertEquals("37.77", LocalServer.location(guid).get("latitude"));
    }

    /**
     * Builds a network-provider fix at the given coordinates, stamped with the current time.
     */
    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
