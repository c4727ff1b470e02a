/*
 * Checks what a signed-in device reports over its stream: its push token, its location and an
 * analytics event. Each test makes a SignedInStream user, sends one item through that user's
 * stream client, then polls LocalServer for the record stored under the user's guid. The push
 * token goes through RavenClient, and the location goes as an OMS_PACKET. The analytics event goes
 * through MedusaAnalyticsTracker, using a TransportLayer built on the same stream. waitFor polls
 * the LocalServer lookup and runs the main looper between attempts until a value appears.
 */
package co.prisalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.prisalor.app.location_detection.LocationUpdatePacketMaker;
import co.prisalor.config.AppConfig;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.TransportLayer;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.push.RavenClient;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import localserver.LocalServer;
import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

/** What the device reports over the signed-in stream: its push token, its location and analytics events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StreamReportsTest {

    @Test
    public void thePushTokenFromGcmIsRegisteredWithRaven() throws Exception {
        SignedInStream user = new SignedInStream();
        // The GCM registration id is obtained under Robolectric with the sender id from AppConfig,
        // and it is the value the server must end up holding.
        String registrationId = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication())
                .register(AppConfig.getProperty("gcm.sender.id"));

        new RavenClient(user.streamClient).sendGcmRegistrationId(user.address, user.token, registrationId);
        // waitFor returns once LocalServer has a non-null token for this guid, and that token must
        // equal the id that was sent.
        assertEquals(registrationId, waitFor(() -> LocalServer.pushToken(user.guid)));
    }

    @Test
    public void aLocationReportReachesTheLocationService() throws Exception {
        SignedInStream user = new SignedInStream();
        // Only the latitude and the country code are checked later, with the latitude compared as
        // the text "12.97".
        OutgoingPacket report = LocationUpdatePacketMaker.createLocationUpdatePacket(user.address, 12.97, 77.59, "in");

        user.streamClient.sendTypedPacket(user.address, report, DoorContract.Type.OMS_PACKET);
        Map<String, String> location = waitFor(() -> LocalServer.location(user.guid));
        assertEquals("12.97", location.get("latitude"));
        assertEquals("in", location.get("user_current_country"));
    }

    @Test
    public void anAnalyticsEventReachesMedusa() throws Exception {
        SignedInStream user = new SignedInStream();
        // Adapts the stream client to Medusa's TransportLayer: packets go out typed as OMS_PACKET,
        // and the transport counts as connected while the user's address is among the stream's
        // connected entities.
        TransportLayer transport = new TransportLayer() {
            @Override
            public void sendPacket(OutgoingPacket packet) {
                user.streamClient.sendTypedPacket(user.address, packet, DoorContract.Type.OMS_PACKET);
            }

            @Override
            public boolean isConnected() {
                return user.streamClient.getConnectedEntities().contains(user.address);
            }
        };
        // Packets arriving on the stream are handed to the transport's onPacketReceived, so the
        // tracker gets the server's replies over the same stream.
        user.streamClient.onPacketReceived.addHandler(transport.onPacketReceived::fire);
        MedusaAnalyticsTracker.initialize(RuntimeEnvironment.getApplication(), transport, AppConfig.getProperty("app.domain"),
                Collections.singletonMap("os", "Android"));
        // The guid must be set, because the lookup below matches the received event on its "guid"
        // entry.
        MedusaAnalyticsTracker.getInstance().setUserGuid(user.guid);

        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("offer_screen_open").addAnalyticsParameter("country", "IN"));
        // Events are filtered by guid because the server's event list can hold other users'
        // events; orElse(null) keeps waitFor polling until this user's event is there.
        Map<String, String> received = waitFor(() -> LocalServer.medusaEvents().stream()
                .filter(event -> user.guid.equals(event.get("guid"))).findFirst().orElse(null));
        assertEquals("offer_screen_open", received.get("eventName"));
        assertEquals("IN", received.get("country"));
    }

    /** Store results reach their callbacks through the main looper, so it is run while waiting. */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // Stops at the first non-null value, or after 1000 tries about 10 ms apart, which is some
        // ten seconds plus the looper work.
        for (int i = 0; i < 1000 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // If the loop ran out with nothing, the test fails with "nothing arrived" rather than
        // returning null.
        assertTrue("nothing arrived", value.get() != null);
        return value.get();
    }
}
