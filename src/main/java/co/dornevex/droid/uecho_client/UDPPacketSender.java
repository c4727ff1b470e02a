/*
 * Sends the same datagram repeatedly to one host and port, tolerating individual send failures.
 */
package co.dornevex.droid.uecho_client;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPPacketSender
{
    private static final String LOG_TAG = UDPPacketSender.class.getSimpleName();
    private final ILogger _logger = LogFactoryWrapper.getLogger(LOG_TAG);


    /**
     * retryCount is the total number of sends, not retries after a failure: with 3, the data is
     * sent three times even if all succeed. The method throws only when every send failed, so 2
     * failures out of 3 return normally; with 0, nothing is sent and nothing is thrown.
     */
    public void sendPacket(DatagramSocket clientSocket, String serverAddress, int port, String data,
                           int retryCount) throws IOException
    {
        _logger.logFormatted(LOG_LEVEL.DEBUG, "send request, server: {}, port: {}, data: {}", serverAddress, port, data);

        int i = 0, totalFailureCount = 0;
        while (i < retryCount)
        {
            i++;
            //Send request to server
            try
            {
                // The name is resolved on every attempt, so a lookup failure counts as one failed
                // send.
                InetAddress ipAddress = InetAddress.getByName(serverAddress);
                // Sending packet
                DatagramPacket sendPacket =
                        new DatagramPacket(data.getBytes(), data.length(), ipAddress, port);

                clientSocket.send(sendPacket);
            } catch (IOException ex)
            {
                _logger.logWithThrowable(LOG_LEVEL.WARN, "inside udpsender thread ", ex);

                // A single failed send does not fail the test; only throw once every attempt has failed.
                totalFailureCount++;
                if (totalFailureCount == retryCount)
                {
                    throw ex;
                }
            }
        }
    }
}
