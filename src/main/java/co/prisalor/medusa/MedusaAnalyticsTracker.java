package co.prisalor.medusa;

import android.content.Context;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.events.MedusaEvent;
import co.prisalor.medusa.packets.PacketMaker;
import co.prisalor.medusa.packets.Stanza;
import co.prisalor.medusa.store.MedusaDatabaseHelper;
import co.prisalor.medusa.store.MedusaStore;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Map;

import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

/**
 * Keeps analytics events in the medusa store until Medusa has them. While the transport is
 * connected the oldest stored events go out in batches, one batch at a time; Medusa's empty payload
 * answer removes a batch from the store and lets the next one go. Events stored while offline wait
 * for the next connection.
 */
public class MedusaAnalyticsTracker {
    private static final String LOG_TAG = MedusaAnalyticsTracker.class.getSimpleName();
    /** Medusa is addressed as the user's guid at this prefix plus the app domain. */
    private static final String ADDRESS_PREFIX = "medusa.";
    private static final int BATCH_SIZE = 50;

    private static MedusaAnalyticsTracker instance;

    private final TransportLayer transportLayer;
    private final MedusaStore store;
    private final PacketMaker packetMaker;
    private final Map<String, String> globalParams;
    private String userGuid;
    /** The id of the batch Medusa has not answered yet, "" while the store is read or written, else null. */
    private String pendingBatchId;
    private long pendingBatchEnd;

    private MedusaAnalyticsTracker(Context context, TransportLayer transportLayer, String appDomain,
                                   Map<String, String> globalParams) {
        this.transportLayer = transportLayer;
        this.store = new MedusaStore(new MedusaDatabaseHelper(context).getWritableDatabase());
        this.packetMaker = new PacketMaker(ADDRESS_PREFIX, appDomain);
        this.globalParams = globalParams;
        transportLayer.onPacketReceived.addHandler(this::onPacketReceived);
        transportLayer.onConnectionEstablishment.addHandler(this::onConnectionEstablished);
    }

    public static void initialize(Context context, TransportLayer transportLayer, String appDomain,
                                  Map<String, String> globalParams) {
        instance = new MedusaAnalyticsTracker(context, transportLayer, appDomain, globalParams);
    }

    public static MedusaAnalyticsTracker getInstance() {
        return instance;
    }

    public void setUserGuid(String userGuid) {
        synchronized (this) {
            this.userGuid = userGuid;
        }
        sendStoredEvents();
    }

    public void enqueueEvent(MedusaEvent event) {
        WiccaLogger.debug(LOG_TAG, "Enqueue {}", event);
        store.storeEvent(event).addListener(this::sendStoredEvents, MoreExecutors.directExecutor());
    }

    private void onConnectionEstablished(Void ignored) {
        // A batch sent on an earlier connection gets no answer any more; it is sent again.
        synchronized (this) {
            if (!"".equals(pendingBatchId)) {
                pendingBatchId = null;
            }
        }
        sendStoredEvents();
    }

    private void sendStoredEvents() {
        synchronized (this) {
            if (userGuid == null || pendingBatchId != null || !transportLayer.isConnected()) {
                return;
            }
            pendingBatchId = "";
        }
        final ListenableFuture<List<MedusaEvent>> batch = store.getEventsSince(0, BATCH_SIZE);
        batch.addListener(() -> sendBatch(Futures.getUnchecked(batch)), MoreExecutors.directExecutor());
    }

    private void sendBatch(List<MedusaEvent> events) {
        final OutgoingPacket packet;
        synchronized (this) {
            if (events.isEmpty()) {
                pendingBatchId = null;
                return;
            }
            packet = packetMaker.buildUserEventsPacket(userGuid, globalParams, events);
            pendingBatchId = packet.getPacket().getAttribute("id");
            pendingBatchEnd = Long.parseLong(events.get(events.size() - 1).getTimestamp());
        }
        WiccaLogger.debug(LOG_TAG, "Sending {} events", events.size());
        transportLayer.sendPacket(packet);
    }

    private void onPacketReceived(IncomingPacket packet) {
        final long batchEnd;
        synchronized (this) {
            String id = packet.getAttribute("id");
            if (id == null || !id.equals(pendingBatchId)) {
                return;
            }
            if (!packet.hasChild(Stanza.EMPTY_PAYLOAD)) {
                // The batch stays in the store and goes again with the next event or connection.
                WiccaLogger.warn(LOG_TAG, "Medusa refused a batch: " + packet);
                pendingBatchId = null;
                return;
            }
            pendingBatchId = "";
            batchEnd = pendingBatchEnd;
        }
        store.deleteEventsUntil(batchEnd).addListener(this::onBatchDeleted, MoreExecutors.directExecutor());
    }

    private void onBatchDeleted() {
        synchronized (this) {
            pendingBatchId = null;
        }
        sendStoredEvents();
    }
}
