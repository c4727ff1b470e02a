/*
 * Drives CallManager against a PSIP SIP stack whose account points at a local proxy, covering an
 * outgoing call, an incoming call and re-registration after an IP change. start() builds the SIP
 * stack and call services only once and keeps them in static fields. On each call it also makes a
 * new Medusa tracker, a CallStatManager and a state listener. The tracker uses an in-memory
 * transport that records every packet in medusaPackets and acknowledges it. The listener records
 * "<call id> <state>" strings in states. The tests then poll runUntil on those strings, on PJSIP
 * call info or on the text of the recorded Medusa packets.
 */
package co.prisalor.app.activecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.droid.sipwrapper.stat.StatAccumulator;
import co.dornevex.psip.PJAccount;
import co.dornevex.psip.PJCall;
import co.dornevex.psip.PJEndpoint;
import co.dornevex.psip.PSIP;
import co.dornevex.psip.manager.SIPAccountManager;
import co.dornevex.psip.manager.SIPCallManager;
import co.prisalor.app.activecall.auth.AuthManager;
import co.prisalor.app.activecall.stat.CallStatManager;
import co.prisalor.app.activecall.stat.DeviceMetrics;
import co.prisalor.app.activecall.stat.MedusaCallStatReporter;
import co.prisalor.app.activecall.stat.TwoWayDiffStatStreamer;
import co.prisalor.app.call_log.RingoCallLogService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.TransportLayer;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.network.IpChangedEvent;
import co.prisalor.utils.network.objects.NetworkType;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoipCallTest {
    private static final String GUID = "g-voip";
    /**
     * Its first four characters also form part of the SIP account id that start builds.
     */
    private static final String TOKEN = "tok0123456789abcdef";
    private static final String NUMBER = "+15550001";
    /**
     * Shared by every test in the JVM, like the static services below; medusaText holds the list's
     * lock while reading it.
     */
    private static final List<OutgoingPacket> medusaPackets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays null until the first start(), which is what decides whether the one-time setup runs.
     */
    private static CallManager callManager;
    private static ISIP isip;
    private static StatAccumulator statAccumulator;
    private static CallStatManager callStatManager;

    /**
     * JUnit makes a new instance for each test, so each test gets fresh lists. Listeners added by
     * earlier tests stay on the shared CallManager and keep writing to those earlier instances'
     * lists.
     */
    private final List<String> states = new CopyOnWriteArrayList<>();
    private final List<CallManager.NewIncomingCallEvent> incoming = new CopyOnWriteArrayList<>();

    /**
     * greenrobot EventBus delivers events to methods named onEvent on a registered subscriber;
     * this one receives events only between register(this) and unregister(this) in the
     * incoming-call test.
     */
    public void onEvent(CallManager.NewIncomingCallEvent event) {
        incoming.add(event);
    }

    @Test
    public void voipCallIsConfirmedTakesMuteAndDtmfAndEndsWithItsStatsReported() throws Exception {
        CallManager callManager = start();
        ContactItem contact = new ContactItem(null, null, "Ann", new PhoneNumber("1", "4155550100"));
        CallItem callItem = new CallItem(contact, false);
        // As VoipCallActivity.startOutgoingCall places it.
        AuthManager.AuthParams authParams = AuthManager.createAuthParams(GUID, TOKEN, contact.getPhoneNumber());
        // The call id from the auth params becomes the call's identifier. The test uses that id
        // both to match state strings such as "<id> ACTIVE" and to look up the PJCall.
        callItem.setUniqueCallIdentifier(authParams.getCallId());
        String id = callItem.getUniqueCallIdentifier();
        callManager.placeCall(callItem, authParams);

        // Waits for the listener to record this call as ACTIVE before checking that PJSIP sees the
        // INVITE as confirmed.
        runUntil(() -> states.contains(id + " ACTIVE"));
        PJCall call = SIPCallManager.getInstance().getCall(id);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, call.getInfo().getState());
        assertTrue(callManager.isActive(id));

        SoundManager.getInstance().setOutgoingMuteEnabled(true);
        // Mute is confirmed on the audio side: the capture device's transmit level must fall to
        // zero.
        runUntil(() -> PJEndpoint.getInstance().audDevManager().getCaptureDevMedia().getTxLevel() == 0);
        callManager.sendDtmf(id, "12#", false);
        // All three digits, including '#', must show up as sent on this call.
        runUntil(() -> "12#".equals(call.getSentDtmf()));

        // An RTCP report goes out a second into the call.
        Thread.sleep(1300);
        callManager.hangUpCall(id);
        runUntil(() -> states.contains(id + " COMPLETED"));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, call.getInfo().getState());
        // The end time must be strictly later than the start time, so a call whose times were
        // never set or were set equal fails here.
        assertTrue(callManager.getEndTime(id) > callManager.getStartTime(id));

        // Both report kinds must appear somewhere in the concatenated text of the packets Medusa
        // was sent; the text is rebuilt on every poll.
        runUntil(() -> medusaText().contains("call_summary") && medusaText().contains("call_detailed"));
        // The PJSIP call id string in the reports ties them to this particular call.
        assertTrue(medusaText().contains(call.getInfo().getCallIdString()));
    }

    @Test
    public void incomingCallReachesTheListenersAndIsAnswered() throws Exception {
        CallManager callManager = start();
        // Registered only until the first NewIncomingCallEvent arrives, so this instance does not
        // keep collecting events in later tests.
        EventBus.getDefault().register(this);
        String me = AccountService.getInstance(null).getAccount().getUserURI();
        String[] id = new String[1];
        // The far end rings once the account's registration is through.
        runUntil(() -> (id[0] = Endpoint.ringIncomingCall(me, "\"Bob\" <sip:+14155550199@voodoo.com>")) != null);

        runUntil(() -> !incoming.isEmpty());
        EventBus.getDefault().unregister(this);
        CallItem item = incoming.get(0).callItem;
        assertEquals(id[0], item.getUniqueCallIdentifier());
        assertTrue(item.isIncomingCall());
        // The caller's SIP URI number +14155550199 must come out as country code "1" and national
        // number "4155550199".
        assertEquals(new PhoneNumber("1", "4155550199"), item.getContactItem().getPhoneNumber());
        // Before answerCall the call is still RINGING.
        assertEquals(AppCallState.RINGING, callManager.getCallState(id[0]));

        callManager.answerCall(id[0]);
        runUntil(() -> states.contains(id[0] + " ACTIVE"));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, SIPCallManager.getInstance().getCall(id[0]).getInfo().getState());
        callManager.hangUpCall(id[0]);
        runUntil(() -> states.contains(id[0] + " COMPLETED"));
    }

    @Test
    public void anIpChangeRegistersTheAccountAgain() throws Exception {
        start();
        String me = AccountService.getInstance(null).getAccount().getUserURI();
        runUntil(() -> SIPAccountManager.getInstance().getAccount(me) != null);
        // The registered account object is kept so that the re-registration below can be
        // recognised by identity.
        PJAccount before = SIPAccountManager.getInstance().getAccount(me);
        EventBus.getDefault().post(new IpChangedEvent(NetworkType.WIFI));
        runUntil(() -> {
            PJAccount now = SIPAccountManager.getInstance().getAccount(me);
            // Only a different PJAccount object that is registered counts, so the account that was
            // already there never satisfies the wait.
            return now != null && now != before && now.isRegistered();
        });
    }

    /**
     * Concatenates the text of each recorded packet. Iterating a synchronizedList requires holding
     * its lock by hand, which is why the loop sits inside the synchronized block.
     */
    private static String medusaText() {
        StringBuilder text = new StringBuilder();
        synchronized (medusaPackets) {
            for (OutgoingPacket packet : medusaPackets) {
                text.append(packet.getPacket());
            }
        }
        return text.toString();
    }

    /**
     * The VoIP services wired the way VoipApplication.configureServices wires them for a
     * signed-in user whose SIP proxy is at 127.0.0.1:5060. They live as long as the JVM; the call
     * stat reporter is made again for each test, since the Medusa store's database lasts one test.
     */
    private CallManager start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The SIP stack, account and CallManager are made only on the first call in the JVM; later
        // tests reuse them.
        if (callManager == null) {
            ModuleFactory.init(context);
            LoggerFactoryImpl loggerFactory = new LoggerFactoryImpl();
            LogFactoryWrapper.init(loggerFactory);
            // The SIP stack runs its work on RingoExecutors.sip and logs through the same logger
            // factory given to LogFactoryWrapper.
            isip = new PSIP(context, RingoExecutors.sip, loggerFactory);
            statAccumulator = new StatAccumulator();
            statAccumulator.register();
            new TwoWayDiffStatStreamer().register();
            // Waits at most five seconds for the SIP stack to start; a timeout throws and fails
            // the test.
            isip.start().get(5, TimeUnit.SECONDS);

            AccountService accountService = AccountService.getInstance(isip);
            // The account id is "g-voip-tok0", made from the GUID and the token's first four
            // characters.
            accountService.setAccount(new SipAccount(GUID + "-" + TOKEN.substring(0, 4), NUMBER, TOKEN,
                    NUMBER + "@voodoo.com", "sip:127.0.0.1:5060;transport=TCP", "*", "sip:127.0.0.1:5060;transport=TCP"));
            SoundManager.initialize((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            callManager = CallManager.initialize(isip, ModuleFactory.getContactsStore(), accountService,
                    new RingoCallLogService(KVStoreManager.getRingoCallLogStore()));
        }
        // Every packet sent is recorded and answered at once, so each batch the tracker sends is
        // acknowledged without a server.
        MedusaAnalyticsTracker.initialize(context, new TransportLayer() {
            @Override
            public void sendPacket(OutgoingPacket packet) {
                medusaPackets.add(packet);
                // Medusa takes each batch with an empty payload.
                Packet result = new Packet("iq");
                // The reply carries the request's id attribute, which is what pairs it with the
                // batch it answers.
                result.putAttribute("id", packet.getPacket().getAttribute("id"));
                result.addChild(new Packet("emptyPayload"));
                onPacketReceived.fire(new IncomingPacket(GUID + "@apphost.example", result));
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        }, "apphost.example", new HashMap<>());
        MedusaAnalyticsTracker.getInstance().setUserGuid(GUID);
        // The previous test's CallStatManager is taken off the default bus before a new one
        // registers, so only the newest one stays subscribed.
        if (callStatManager != null) {
            EventBus.getDefault().unregister(callStatManager);
        }
        callStatManager = new CallStatManager(context, new MedusaCallStatReporter(MedusaAnalyticsTracker.getInstance(), GUID),
                statAccumulator, new DeviceMetrics(Runtime.getRuntime()), callManager, isip, "127.0.0.1", 5060);
        callStatManager.registerForEvents();
        // A new listener is added for each test; it records entries such as "<id> ACTIVE" and
        // "<id> COMPLETED" in this instance's list.
        callManager.addListener(new ICallStateListener() {
            @Override
            public void onCallStateChanged(CallItem item, AppCallState state) {
                states.add(item.getUniqueCallIdentifier() + " " + state);
            }
        });
        return callManager;
    }

    /** CallManager hands some results to the main looper, so it is run while waiting. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is five seconds from now; the condition is checked before each looper idle,
        // and the test fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
