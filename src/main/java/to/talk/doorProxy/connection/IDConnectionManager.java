package to.talk.doorProxy.connection;

import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.Event;

import to.talk.doorProxy.protocol.objects.DoorPacket;

/**
 * Contract for a door connection: send packets, read or resume the session state, and subscribe to
 * received packets and state changes through two public events.
 */
public abstract class IDConnectionManager {

    public Event<DoorPacket> onJSONMessageReceived;
    public Event<DoorConnectionState> onSocketStateChanged;

    public abstract void sendMessage(DoorPacket packet, ICallback<Void, Void> callback);

    public abstract DoorConnectionState getSessionState();

    public abstract void resumeSession();
}
