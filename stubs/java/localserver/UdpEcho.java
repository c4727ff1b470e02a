// Stands in for the app's own backend: the UDP echo on 127.0.0.1:18081 that the port tester's
// "UECHO 1.0" datagrams reach; each one is sent back to its sender unchanged.
package localserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

final class UdpEcho {
    private final DatagramSocket socket;

    UdpEcho(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Door.daemon("udp-echo", this::echo);
    }

    private void echo() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).startsWith("UECHO")) {
                    socket.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by close()
            }
        }
    }

    void close() {
        socket.close();
    }
}
