/*
 * Keeps the set of stream ids opened through this handler and passes protocol events on to
 * listeners. The constructor subscribes to the connection manager's socket-state and message
 * events. A connect triggers onStreamStarted, and a disconnect clears every stream and reports the
 * empty set. s:packet and o:packet messages are forwarded by id and body, and an s:end message
 * drops its id and reports the end. An id must be registered by startStream before
 * sendStreamPacket accepts it. The stream set is guarded by this object's monitor, while listeners
 * sit in a copy-on-write set so the notify methods can loop over them without the lock.
 */
package to.talk.doorProxy.protocol.stream;

import co.prisalor.utils.ICallback;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import to.talk.doorProxy.connection.DoorConnectionState;
import to.talk.doorProxy.connection.IDConnectionManager;
import to.talk.doorProxy.protocol.DoorContract;
import to.talk.doorProxy.protocol.objects.DoorPacket;
import to.talk.doorProxy.protocol.stream.exception.NoSuchStreamException;
import to.talk.doorProxy.protocol.stream.exception.StreamAlreadyAddedException;

/**
 * Tracks the open streams over a door connection and notifies listeners about
 * connection changes, stream packets and ended streams.
 */
public class DoorStreamProtocolHandler {
    private final IDConnectionManager connectionManager;
    /**
     * Holds ids opened by startStream and not yet ended. Only an s:end packet or a disconnect
     * removes an id, so it stays registered even if its start message fails to send.
     */
    private Set<String> streams;
    private Set<Listener> listeners;

    public DoorStreamProtocolHandler(IDConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.streams = new HashSet<>();
        // Copy-on-write lets the notify loops run while addListener runs on another thread, and
        // adding the same listener twice has no effect.
        this.listeners = new CopyOnWriteArraySet<>();

        // The casts expect the manager to fire DoorConnectionState objects on the first event and
        // DoorPacket objects on the second.
        connectionManager.onSocketStateChanged.addHandler(o -> this.handleSocketStateChanged(((DoorConnectionState) o)));
        connectionManager.onJSONMessageReceived.addHandler(o -> this.handlePacket(((DoorPacket) o)));
    }

    private void handleSocketStateChanged(DoorConnectionState state) {
        if (state.isConnected()) {
            notifyStreamStarted();
        } else {
            // Replaces the set instead of clearing it, so a set handed out earlier through
            // onStreamsChanged is not emptied in place; listeners receive the new, empty set.
            synchronized (this) {
                streams = new HashSet<>();
                notifyStreamsChanged();
            }
        }
    }

    private void handlePacket(DoorPacket packet) {
        DoorContract.Type type = packet.getType();
        // Other types, such as ping, pong, error or s:start, fall through both branches and are
        // ignored.
        if (type.equals(DoorContract.Type.STREAM_PACKET) || type.equals(DoorContract.Type.OMS_PACKET)) {
            notifyStreamPacket(packet.getId(), packet.getBody());
        } else if (type.equals(DoorContract.Type.STREAM_END)) {
            String streamId = packet.getId();
            // Only the removal holds the lock and listeners are notified outside it; an s:end for
            // an id that was never started still notifies them.
            synchronized (this) {
                streams.remove(streamId);
            }
            notifyStreamEnded(streamId);
        }
    }

    public synchronized void startStream(String streamId, String entity, String body,
                                         String uaInfo, ICallback<Void, Void> callback)
            throws StreamAlreadyAddedException {

        // The check and the add both run under the monitor, so two threads starting the same id
        // cannot both pass.
        if (streams.contains(streamId)) {
            throw new StreamAlreadyAddedException(streamId);
        }

        streams.add(streamId);
        DoorPacket packet = new DoorPacket(DoorContract.Type.STREAM_START, body, streamId, entity, uaInfo);
        connectionManager.sendMessage(packet, callback);
    }

    public synchronized void sendStreamPacket(String streamId, String body, DoorContract.Type type, ICallback<Void, Void> callback)
            throws NoSuchStreamException {

        if (!streams.contains(streamId)) {
            throw new NoSuchStreamException(streamId, streams);
        }

        // The entity is sent as an empty string, and the caller's type is sent as given without
        // being checked against the stream types.
        DoorPacket packet = new DoorPacket(type, body, streamId, "");
        connectionManager.sendMessage(packet, callback);
    }

    public synchronized void addListener(DoorStreamProtocolHandler.Listener listener) {
        listeners.add(listener);
    }

    /**
     * Passes the handler's own live set, not a copy.
     */
    private synchronized void notifyStreamsChanged() {
        for (DoorStreamProtocolHandler.Listener listener : listeners) {
            listener.onStreamsChanged(streams);
        }
    }

    private void notifyStreamEnded(String streamId) {
        for (DoorStreamProtocolHandler.Listener listener : listeners) {
            listener.onStreamEnded(streamId);
        }
    }

    private void notifyStreamPacket(String streamId, String payload) {
        for (DoorStreamProtocolHandler.Listener listener : listeners) {
            listener.onStreamPacket(streamId, payload);
        }
    }

    private void notifyStreamStarted() {
        for (DoorStreamProtocolHandler.Listener listener : listeners) {
            listener.onStreamStarted();
        }
    }

    public interface Listener {
        void onStreamStarted();

        void onStreamEnded(String streamId);

        void onStreamPacket(String streamId, String payload);

        void onStreamsChanged(Set<String> streams);
    }


}
