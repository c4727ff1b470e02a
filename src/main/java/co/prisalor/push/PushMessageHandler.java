/*
 * Lets a component claim incoming message packets; returning true suppresses the default
 * notification.
 */
package co.prisalor.push;

import to.talk.stream.packets.serverProxy.IncomingPacket;

public interface PushMessageHandler
{
    public boolean handlePacket(final IncomingPacket packet);
}
