/*
 * Event from the echo test reporting a UDP port and whether it was judged blocked. Both fields are
 * set once in the constructor and have no setters.
 */
package co.prisalor.app.activecall;

public class UdpPortBlockedEvent {

    private int port;
    private boolean isPortBlocked;

    public UdpPortBlockedEvent(int port, boolean isPortBlocked) {
        this.port = port;
        this.isPortBlocked = isPortBlocked;
    }

    public boolean isPortBlocked() {
        return isPortBlocked;
    }

    @Override
    public String toString() {
        return "UDPPortBlockedEvent{" +
                "port=" + port +
                ", isPortBlocked=" + isPortBlocked +
                '}';
    }
}
