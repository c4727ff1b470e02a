/*
 * Receives the connect time in milliseconds and any connect failure, both reported from
 * DoorSocket.connect.
 */
package to.talk.doorProxy.socket;

public interface SocketConnectionListener {
    void onConnectTime(long connectTook);

    void onConnectionError(Exception e);
}
