package to.talk.doorProxy;

import co.prisalor.utils.network.NetworkInfoProvider;

import to.talk.doorProxy.config.DoorConfig;
import to.talk.doorProxy.connection.DConnectionManager;
import to.talk.doorProxy.connection.DoorConnectionState;
import to.talk.doorProxy.connection.IDConnectionManager;
import to.talk.doorProxy.protocol.stream.DoorStreamProtocolHandler;
import to.talk.doorProxy.socket.SocketConnectionListener;

/**
 * Entry point of the door proxy: one connection manager for the door socket and the stream
 * protocol handler on top of it. initialize must run before getInstance, which returns null until
 * then; each call replaces the instance.
 */
public class DoorClient {
    private static DoorClient instance;

    private final IDConnectionManager connectionManager;
    private final DoorStreamProtocolHandler streamHandler;

    private DoorClient(NetworkInfoProvider networkInfoProvider, DoorConfig doorConfig,
                       SocketConnectionListener socketConnectionListener) {
        connectionManager = new DConnectionManager(networkInfoProvider, doorConfig, socketConnectionListener);
        streamHandler = new DoorStreamProtocolHandler(connectionManager);
    }

    public static void initialize(NetworkInfoProvider networkInfoProvider, DoorConfig doorConfig,
                                  SocketConnectionListener socketConnectionListener) {
        instance = new DoorClient(networkInfoProvider, doorConfig, socketConnectionListener);
    }

    public static DoorClient getInstance() {
        return instance;
    }

    public DoorStreamProtocolHandler getStreamHandler() {
        return streamHandler;
    }

    public DoorConnectionState getConnectionState() {
        return connectionManager.getSessionState();
    }

    /**
     * Starts the door session: the connection manager connects now and keeps reconnecting.
     */
    public void resume() {
        connectionManager.resumeSession();
    }
}
