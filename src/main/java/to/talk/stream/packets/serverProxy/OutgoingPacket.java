package to.talk.stream.packets.serverProxy;

/**
 * Holds a packet for sending; onSent and onReceived do nothing here, so subclasses can override
 * them to react to delivery.
 */
public class OutgoingPacket {
    private final IPacket mPacket;

    public OutgoingPacket(final IPacket packet) {
        this.mPacket = packet;
    }

    public IPacket getPacket() {
        return mPacket;
    }

    public void onSent() {}

    public void onReceived() {}
}
