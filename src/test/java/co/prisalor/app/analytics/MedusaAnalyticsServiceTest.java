/*
 * Signs a user in against the local server and waits until the server has recorded a door_connect
 * analytics event for that user's guid, then checks that the event's status is success and its
 * list is responses.
 */
package co.prisalor.app.analytics;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;

import co.prisalor.app.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import localserver.LocalServer;

/** The app's own usage events reach Medusa over the signed-in stream. */
@RunWith(RobolectricTestRunner.class)
public class MedusaAnalyticsServiceTest {

    @Test
    public void theDoorConnectionTimeIsReportedForTheSignedInUser() throws Exception {
        SignedInApp user = new SignedInApp("1", "415567");
        // The supplier yields null until some recorded event matches both the guid and the event
        // name; the first such event is the one checked.
        Map<String, String> event = waitFor(() -> LocalServer.medusaEvents().stream()
                .filter(e -> user.profile.getGuid().equals(e.get("guid")) && "door_connect".equals(e.get("eventName")))
                .findFirst().orElse(null));
        assertEquals("success", event.get("status"));
        assertEquals("responses", event.get("list"));
    }
}
