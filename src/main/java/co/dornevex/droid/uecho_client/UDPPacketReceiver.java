/*
 * Blocks until one datagram arrives, read into a buffer of dataLength bytes. A longer reply is cut
 * to that length, and a timeout surfaces as an IOException.
 */
package co.dornevex.droid.uecho_client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class UDPPacketReceiver
{
    public DatagramPacket receivePacket(DatagramSocket clientSocket, int dataLength) throws IOException
    {
        // client receives server's echoed data
        byte[] receiveData = new byte[dataLength];
        DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
        clientSocket.receive(receivePacket);
        return receivePacket;
    }

}
