/*
 * Runs one UDP echo round trip on the supplied executor and reports it through a future.
 * sendRequest schedules a task that opens a fresh socket, sends via UDPPacketSender, waits for one
 * reply via UDPPacketReceiver, then completes the future with true or with the IOException.
 * _socketTimeout is read when the task runs, so setSocketTimeout only affects tasks that have not
 * started.
 */
package co.dornevex.droid.uecho_client;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UDPClient
{
    final ILogger _logger = LogFactoryWrapper.getLogger(UDPClient.class.getSimpleName());
    private final ScheduledExecutorService _executorService;
    private final int DEFAULT_SOCKET_READ_TIME_OUT_IN_MILLIS = 10000;
    /**
     * Receive timeout in milliseconds, 10000 by default. When it elapses, receive throws
     * SocketTimeoutException (an IOException) and the future fails; 0 waits without limit.
     */
    int _socketTimeout = DEFAULT_SOCKET_READ_TIME_OUT_IN_MILLIS;
    final UDPPacketSender _sender;

    final UDPPacketReceiver _receiver;

    public UDPClient(ScheduledExecutorService executorService)
    {
        _executorService = executorService;
        _sender = new UDPPacketSender();
        _receiver = new UDPPacketReceiver();
    }

    public void setSocketTimeout(int timeout)
    {
        _socketTimeout = timeout;
    }

    /**
     * batchSize becomes the sender's send count: with 3, the same datagram goes out three times
     * but only one reply is read. The future never holds false; it is either true or failed.
     */
    public ListenableFuture<Boolean> sendRequest(final String serverAddress, final int port,
                                                 final String message, final int batchSize)
    {
        final SettableFuture<Boolean> settableFuture = SettableFuture.create();
        Runnable task = new Runnable()
        {
            public void run()
            {
                DatagramSocket clientSocket = null;
                try
                {
                    // Create client Socket
                    clientSocket = new DatagramSocket();
                    clientSocket.setSoTimeout(_socketTimeout);

                    //Send request to server
                    _sender.sendPacket(clientSocket, serverAddress, port, message, batchSize);

                    // client receives server's echoed data
                    DatagramPacket receivePacket = _receiver.receivePacket(clientSocket, message.length());

                    // Any data received counts as a valid echo response
                    _logger.logFormatted(LOG_LEVEL.DEBUG, "UDP response: {}", new String(receivePacket.getData()));

                    settableFuture.set(Boolean.TRUE);
                } catch (IOException ex)
                {
                    _logger.logWithThrowable(LOG_LEVEL.WARN, "UDP Client could not complete task", ex);
                    settableFuture.setException(ex);
                } finally
                {
                    // Runs on both success and failure, so each task's socket is released.
                    closeSocket(clientSocket);
                }
            }
        };
        // Zero delay, so the task starts as soon as a pool thread is free and sendRequest returns
        // before any network work.
        _executorService.schedule(task, 0, TimeUnit.MILLISECONDS);

        return settableFuture;
    }

    private void closeSocket(DatagramSocket clientSocket)
    {
        if (clientSocket != null)
            clientSocket.close();
    }


}
