/*
 * A single instance, registered on the default EventBus, checks whether a remote RTP port can be
 * reached over UDP. A RemoteRtpAddressReceivedEvent schedules an echo test on the app executor,
 * using the UEchoClient on the udp executor. The outcome is posted as a UdpPortBlockedEvent. RTCP
 * stats that show incoming packets cancel a pending test, because traffic is already arriving.
 */
package co.prisalor.app.activecall;

import co.prisalor.app.utils.porttester.UEchoClient;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.events.RemoteRtpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FirewallTester {
    private static final ILogger logger = LogFactoryWrapper.getLogger(FirewallTester.class.getSimpleName());

    private static EventBus eventBus;
    /**
     * Overall limit, in milliseconds, handed to the echo client for one test.
     */
    private static final int TIMEOUT_IN_MS = 15000;
    private static final int BATCH_SIZE = 3;

    private final UEchoClient uEchoClient;
    private static FirewallTester instance;

    /**
     * The current test, shared between runEchoTest and the RTCP handler. Each new test replaces
     * it, so a cancel reaches only the latest test.
     */
    private ListenableFuture<Boolean> future;

    private FirewallTester() {
        this.uEchoClient = new UEchoClient(RingoExecutors.udp);
        eventBus = EventBus.getDefault();
    }


    /**
     * The constructor assigns the static eventBus, so the instance must be built before register
     * is called on it. A repeat call does nothing.
     */
    public synchronized static void initialize() {
        if (instance == null) {
            instance = new FirewallTester();
            eventBus.register(instance);
        }
    }


    public void onEvent(ClientRtcpStat rtpStat) {
        // Cancels only a test that is still running, and only once at least one input packet has
        // been counted.
        if (rtpStat.getTotalInputPackets() > 0 && future != null && !future.isDone() && !future.isCancelled()) {
            logger.logFormatted(LOG_LEVEL.DEBUG, "number of incoming packets {}. Cancelling echo test", rtpStat.getTotalInputPackets());
            future.cancel(true);
        }
    }


    public void onEvent(RemoteRtpAddressReceivedEvent event) {
        logger.logFormatted(LOG_LEVEL.DEBUG, "received event: {}", event);
        // The test starts on the app executor instead of the thread that posted the event.
        schedule((() -> handleRemoteRtpAddress(event)));
    }

    private void handleRemoteRtpAddress(RemoteRtpAddressReceivedEvent event) {
        int port = event.address.port;
        runEchoTest(port);
    }

    private void schedule(Runnable runnable) {
        RingoExecutors.app.schedule(runnable, 0, TimeUnit.MILLISECONDS);
    }


    public void runEchoTest(final int port) {
        logger.log(LOG_LEVEL.DEBUG, "Performing echo test on port: " + port);
        List<String> instances = Arrays.asList("uecho1.use1b.example", "uecho1.use1d.example");
        future = uEchoClient.runEchoTest(instances, "UECHO 1.0", port, BATCH_SIZE, TIMEOUT_IN_MS);
        Futures.addCallback(future, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                logger.logFormatted(LOG_LEVEL.DEBUG, "echo test successful {}", success);
                // A true result means the echo came back, so the event reports the port as not
                // blocked; false reports it as blocked.
                eventBus.post(new UdpPortBlockedEvent(port, !success));
            }

            @Override
            public void onFailure(Throwable thrown) {
                logger.log(LOG_LEVEL.ERROR, "echo test failed");
            }
        });

    }

}
