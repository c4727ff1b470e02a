/*
 * Sets up the Medusa analytics tracker and connects it to the app's stream connection. The
 * constructor builds device-wide parameters for the tracker and a TransportLayer that sends events
 * as OMS packets over the stream client. start, run after authentication, then sets the user guid
 * and routes incoming packets and stream-connected notices into that transport layer.
 */
package co.prisalor.app.analytics;

import android.content.Context;
import android.os.Build;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.TransportLayer;

import java.util.HashMap;
import java.util.Map;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class MedusaAnalyticsService implements PostAuthInitializedService {
    /**
     * Read once when the class loads and passed to the tracker as its domain.
     */
    private static final String APP_DOMAIN = AppConfig.getProperty("app.domain");

    private final ZeusService zeusService;
    private final ConnectionService connectionService;
    private final StreamClientUtils streamClientUtils;
    private TransportLayer transportLayer;

    public MedusaAnalyticsService(Context context, final ZeusService zeusService,
                                  final ConnectionService connectionService) {
        this.zeusService = zeusService;
        this.connectionService = connectionService;
        this.streamClientUtils = StreamClientUtils.getInstance();

        Map<String, String> globalParams = new HashMap<>();
        globalParams.put("os", "Android");
        globalParams.put("appVersion", "3.1.1.8");
        globalParams.put("osVersion", Build.VERSION.RELEASE);
        globalParams.put("manufacturer", Build.MANUFACTURER);
        globalParams.put("model", Build.MODEL);

        // This must run before initialize, because the tracker is handed the transportLayer field,
        // which stays null until this call assigns it.
        initTransportLayer();
        MedusaAnalyticsTracker.initialize(context, transportLayer, APP_DOMAIN, globalParams);
    }

    @Override
    public void start() {
        final String guid = zeusService.getProfile().getGuid();
        MedusaAnalyticsTracker.getInstance().setUserGuid(guid);
        //wire incoming packets to transport layer
        connectionService.getStreamClient().onPacketReceived.addHandler(transportLayer.onPacketReceived::fire);
        //notify the transport layer once the stream is connected
        connectionService.getStreamClient().onStreamConnected.addHandler(this::handleStreamConnected);
    }

    /**
     * The stream's string argument is ignored; the transport layer only needs the signal that a
     * connection exists.
     */
    final void handleStreamConnected(final String empty) {
        transportLayer.onConnectionEstablishment.fire(null);
    }

    private void initTransportLayer() {
        transportLayer = new TransportLayer() {
            @Override
            public void sendPacket(OutgoingPacket packet) {
                // The sender address is read from the profile on each send, not cached at
                // construction.
                final String userId = zeusService.getProfile().getAddress();
                connectionService.getStreamClient().sendTypedPacket(userId, packet, DoorContract.Type.OMS_PACKET);
            }

            @Override
            public boolean isConnected() {
                // Connectivity comes from the stream utilities' user-on-stream state rather than
                // from the connection service.
                return streamClientUtils.isUserOnStream();
            }
        };
    }
}
