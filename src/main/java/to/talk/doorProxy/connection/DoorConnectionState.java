package to.talk.doorProxy.connection;

/**
 * Connection states reported by the manager. Only Connected counts as connected.
 */
public enum DoorConnectionState {
    NoNetwork, Disconnected, Connecting, Connected;

    public boolean isConnected() {
        return equals(Connected);
    }
}
