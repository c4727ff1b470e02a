/*
 * Reads one datagram from a socket into a new buffer of the requested length. It blocks until a
 * packet arrives or the socket's read timeout expires.
 */
package co.prisalor.app.utils.porttester;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPPacketReceiver {

  public DatagramPacket receivePacket(DatagramSocket dSocket, int dataLength) throws IOException {
    byte[] data = new byte[dataLength];
    DatagramPacket receivePacket = new DatagramPacket(data, data.length);
    dSocket.receive(receivePacket);
    return receivePacket;
  }
}
