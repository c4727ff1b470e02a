/*
 * Receives packets from a StreamClient and offers each message packet to the registered
 * PushMessageHandlers. When none of them reports handling it, the body is shown as a text
 * notification, and a read receipt is then sent back to the sender. The single instance is created
 * by init, whose constructor subscribes it to the client's packet events; getInstance returns null
 * until init has run. Handlers live in a HashSet, so adding the same handler twice has no effect
 * and the order in which handlers see a packet is unspecified.
 */
package co.prisalor.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.UniqueIdUtils;

import java.util.HashSet;
import java.util.Set;

import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.packets.serverProxy.Packet;

public class MessageHandler
{
    /**
     * Intent extra key carrying the message body to the activity launched from notificationIntent.
     */
    public static final String NOTIFICATION_TEXT = "co.prisalor.push.MessageHandler.NotificationText";

    private static final String LOG_TAG = MessageHandler.class.getSimpleName();

    private static MessageHandler messageHandler;

    private final StreamClient streamClient;
    private final Set<PushMessageHandler> pushMessageHandlers;

    private final Context context;
    private final Intent notificationIntent;

    private MessageHandler(final Context context, final StreamClient streamClient, final Intent notificationIntent)
    {
        pushMessageHandlers = new HashSet<PushMessageHandler>();
        this.streamClient = streamClient;
        this.notificationIntent = notificationIntent;
        this.context = context;

        registerPacketListener();
    }

    public static void init(final Context context, final StreamClient streamClient, final Intent notificationIntent)
    {
        // Each call builds a new instance that replaces the one getInstance returns, and its
        // constructor adds another listener to the given client.
        messageHandler = new MessageHandler(context, streamClient, notificationIntent);
    }

    public static MessageHandler getInstance()
    {
        return messageHandler;
    }

    public void addPushMessageHandler(final PushMessageHandler pushMessageHandler)
    {
        pushMessageHandlers.add(pushMessageHandler);
    }

    private void registerPacketListener()
    {
        streamClient.onPacketReceived.addHandler(packet -> onIncomingPacket(packet));
    }

    final void onIncomingPacket(final IncomingPacket packet)
    {
        if (isMessagePacket(packet)) {
            dispatchMessage(packet);
        }
    }

    private void dispatchMessage(final IncomingPacket packet)
    {
        boolean handled = false;

        // Every handler gets the packet; a notification is shown only if none handled it
        for (final PushMessageHandler pushMessageHandler : pushMessageHandlers)
        {
            handled |= pushMessageHandler.handlePacket(packet);
        }

        if (!handled)
        {
            WiccaLogger.debug(LOG_TAG, "Creating notification for unhandled message packet");
            showNotification(packet);
        }

        // The receipt goes out whether or not a handler took the packet, and also when the packet
        // had no body.
        sendReadReceipt(packet);
    }

    private void showNotification(final IPacket packet)
    {
        if (packet.hasChild("body"))
        {
            final String text = packet.getChild("body").getText();

            // Copies the template so the extra is not written into the shared notificationIntent.
            final Intent clickIntent = new Intent(notificationIntent);
            clickIntent.putExtra(NOTIFICATION_TEXT, text);
            // With request code 0 and FLAG_UPDATE_CURRENT, notifications reuse one PendingIntent
            // whose extras are replaced, so an older notification opens with the newest text.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationUtil.getInstance().showTextNotification(text, pendingIntent);
        }
        else
        {
            WiccaLogger.error(LOG_TAG, "Message packet without a BODY stanza received");
        }
    }

    private void sendReadReceipt(final IncomingPacket packet)
    {
        WiccaLogger.debug(LOG_TAG, "Sending read receipt");

        final OutgoingPacket readReceiptPacket = buildReadReceipt(packet);
        // The receipt is sent on the stream of the account the message was addressed to.
        final String to = packet.getAttribute("to");

        streamClient.sendPacket(to, readReceiptPacket);
    }

    private static OutgoingPacket buildReadReceipt(final IncomingPacket packet)
    {
        // The receipt is addressed back to the sender and echoes the incoming sid in a read
        // element; a fresh id identifies the receipt packet itself.
        final String displayName = packet.getAttribute("from");
        final String sid = packet.getAttribute("sid");

        final IPacket message = new Packet("message");
        message.putAttribute("to", displayName);
        message.putAttribute("id", UniqueIdUtils.generateId());
        final IPacket read = new Packet("read");
        read.putAttribute("sid", sid);
        read.putAttribute("xmlns", "urn:xmpp:receipts");
        message.addChild(read);

        return new OutgoingPacket(message);
    }


    private static boolean isMessagePacket(final IncomingPacket packet)
    {
        return packet.isNamed("message");
    }
}
