/*
 * Sends a UDP message to one server and reports whether any reply came back within a timeout.
 * sendMessage returns a future at once and schedules sendAndReceive on the given executor. That
 * step opens a fresh socket, sends the message batchSize times through UDPPacketSender, and waits
 * for one packet through UDPPacketReceiver. It then completes the future with true, or with the
 * error. The read timeout is held per client and must be set before sendMessage to apply to that
 * call.
 */
package co.prisalor.app.utils.porttester;

import co.prisalor.logging.WiccaLogger;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UDPClient {

  private static final String LOG_TAG = UDPClient.class.getSimpleName();

  /**
   * Ten seconds, applied as the socket's read timeout so the wait for a reply cannot block
   * forever.
   */
  private static final int DEFAULT_SOCKET_READ_TIME_OUT_IN_MILLIS = 10 * 1000;
  private final UDPPacketSender sender;
  private final UDPPacketReceiver receiver;
  private final ScheduledExecutorService executorService;
  private int socketTimeout = DEFAULT_SOCKET_READ_TIME_OUT_IN_MILLIS;


  public UDPClient(ScheduledExecutorService executorService) {
    this.sender = new UDPPacketSender();
    this.receiver = new UDPPacketReceiver();
    this.executorService = executorService;
  }

  public void setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
  }

  public ListenableFuture<Boolean> sendMessage(final String serverAddress, final int port,
                                               final String message, final int batchSize) {
    WiccaLogger
        .debug(LOG_TAG, "sendMessage() called with: serverAddress = [" + serverAddress + "], port = [" + port
            + "], message = [" + message + "], batchSize = [" + batchSize + "]");
    final SettableFuture<Boolean> future = SettableFuture.create();
    //Run on a different thread
    executorService.schedule(new Runnable() {
      @Override
      public void run() {
          sendAndReceive(serverAddress, port, message, batchSize, future);
      }
    }, 0, TimeUnit.MILLISECONDS);

    return future;
  }

  final void sendAndReceive(String serverAddress, int port, String message, int batchSize, SettableFuture future) {
    DatagramSocket socket = null;
    try {
      socket = new DatagramSocket();
      // With this set, a missing reply makes receive throw a SocketTimeoutException, an
      // IOException, which completes the future exceptionally instead of leaving it pending.
      socket.setSoTimeout(socketTimeout);
      sender.sendPackets(socket, serverAddress, port, message, batchSize);
      // The buffer is sized from the message's character count, and a datagram longer than the
      // buffer is cut to fit it.
      DatagramPacket packet = receiver.receivePacket(socket, message.length());
      WiccaLogger.debug(LOG_TAG, "UDP response: {}", new String(packet.getData()));
      future.set(true);
    } catch (IOException | RuntimeException e) {
      WiccaLogger.warn(LOG_TAG, "UDP Client could not complete task", e);
      future.setException(e);
    } finally {
      // Runs after both success and failure, so each call closes its own socket before the task
      // ends.
      closeSocket(socket);
    }
  }

  private void closeSocket(DatagramSocket socket) {
    if (null != socket) {
      socket.close();
    }
  }
}
