/*
 * Drives the analytics tracker through a fake transport that records outgoing packets and reports
 * an online flag the test flips. Events queued while offline stay put, and once the connection
 * event fires they leave as one batch addressed to the user. No further batch goes out until the
 * first is answered, a refused batch is resent with everything queued since, and acknowledged
 * events are not sent again. Replies echo the request id and are fed back through the transport's
 * packet event.
 */
package co.prisalor.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.MedusaEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MedusaAnalyticsTrackerTest {

    /**
     * Synchronized and volatile so that packets sent and the online flag set on one thread are
     * seen on another.
     */
    private final List<OutgoingPacket> sent = Collections.synchronizedList(new ArrayList<OutgoingPacket>());
    private volatile boolean online;

    private final TransportLayer transport = new TransportLayer() {
        @Override
        public void sendPacket(OutgoingPacket packet) {
            sent.add(packet);
        }

        @Override
        public boolean isConnected() {
            return online;
        }
    };

    @Test
    public void eventsWaitOfflineGoInOneBatchAtATimeAndLeaveTheStoreOnlyWhenAcknowledged() throws Exception {
        MedusaAnalyticsTracker.initialize(RuntimeEnvironment.getApplication(), transport, "apphost.example", new HashMap<String, String>());
        MedusaAnalyticsTracker tracker = MedusaAnalyticsTracker.getInstance();
        tracker.setUserGuid("g1");
        tracker.enqueueEvent(event("first", 1700000000001L));
        tracker.enqueueEvent(event("second", 1700000000002L));
        // The condition never holds, so this is a 50 ms pause that gives a premature send the
        // chance to happen; short waits do not fail on timeout.
        runUntil(() -> false, 50);
        assertEquals("nothing is sent while offline", 0, sent.size());

        online = true;
        transport.onConnectionEstablishment.fire(null);
        runUntil(() -> sent.size() == 1, 2000);
        IPacket batch = sent.get(0).getPacket();
        assertEquals("g1@medusa.apphost.example", batch.getAttribute("to"));
        assertEquals(2, batch.getChild("userEvents").getChild("events").getChildren().size());

        tracker.enqueueEvent(event("third", 1700000000003L));
        runUntil(() -> false, 50);
        assertEquals("a second batch waits for the answer to the first", 1, sent.size());

        // An error payload refuses the batch, and firing the connection event again lets the
        // tracker retry with first, second and third together.
        reply(batch, new Packet("error"));
        transport.onConnectionEstablishment.fire(null);
        runUntil(() -> sent.size() == 2, 2000);
        assertEquals("a refused batch is sent again", 3, events(sent.get(1)).size());

        // An emptyPayload result acknowledges the retried batch, so its three events are not sent
        // again and the fourth, queued while online, goes out alone without another connection
        // event.
        reply(sent.get(1).getPacket(), new Packet("emptyPayload"));
        tracker.enqueueEvent(event("fourth", 1700000000004L));
        runUntil(() -> sent.size() == 3, 2000);
        List<IPacket> last = events(sent.get(2));
        assertEquals("acknowledged events are not sent again", 1, last.size());
        assertEquals("fourth", last.get(0).getChild("eventName").getText());
    }

    private static MedusaEvent event(String name, long time) {
        return new AnalyticsEvent(name).addParameter("eventTs", time);
    }

    private static List<IPacket> events(OutgoingPacket packet) {
        return packet.getPacket().getChild("userEvents").getChild("events").getChildren();
    }

    /**
     * Wraps the payload in an iq result carrying the request's id, which ties the answer to the
     * batch it answers.
     */
    private void reply(IPacket request, IPacket payload) {
        Packet result = new Packet("iq");
        result.putAttribute("id", request.getAttribute("id"));
        result.putAttribute("type", "result");
        result.addChild(payload);
        transport.onPacketReceived.fire(new IncomingPacket("g1@apphost.example", result));
    }

    /** Store results reach the tracker through the main looper, so it is run while waiting. */
    private static void runUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A never-true condition with a wait under 100 ms is only a pause and passes; a longer
        // wait fails if the condition is still false at the deadline.
        assertTrue("timed out", done.getAsBoolean() || millis < 100);
    }
}
