/*
 * Sends the same string as a batch of UDP datagrams to one host and port, and tolerates individual
 * send failures.
 */
package co.prisalor.app.utils.porttester;

import co.prisalor.logging.WiccaLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPPacketSender {

  private static final String LOG_TAG = UDPPacketSender.class.getSimpleName();

  public void sendPackets(DatagramSocket socket, String serverAddress, int port, String data, int batchSize) throws IOException {
    WiccaLogger.debug(LOG_TAG, "send request, server: {}, port: {}, data: {}", serverAddress, port, data);
    // Failures are counted across the batch, and the exception is rethrown only when all batchSize
    // sends have failed. With batchSize 3, two failures and one success return normally. A
    // batchSize of zero sends nothing and throws nothing.
    int failCount = 0;
    for (int i = 0; i < batchSize; i++) {
      try {
        InetAddress address = InetAddress.getByName(serverAddress);
        // Length is the byte count of the encoded data.
        byte[] bytes = data.getBytes();
        DatagramPacket packet = new DatagramPacket (bytes, bytes.length, address, port);
        socket.send(packet);

      } catch (IOException e) {
        WiccaLogger.debug(LOG_TAG, "inside udpsender thread ", e);
        failCount ++;
        boolean hasError = (failCount == batchSize);
        if(hasError) {
          throw e;
        }
      }
    }
  }
}
