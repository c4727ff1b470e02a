/*
 * Adds a JSON layer on top of DoorSocket. Each received string frame is parsed with Gson into a
 * DoorPacket and republished on onJSONReceived. Outgoing DoorPackets are serialized to JSON and
 * sent as one frame through the base send path, so the same queueing and callback rules apply.
 * Packets whose type matches no known wire name are logged and not republished.
 */
package to.talk.doorProxy.socket;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.event.EventHandler;

import com.google.gson.Gson;

import java.net.Socket;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.doorProxy.protocol.objects.DoorPacket;

public class DoorJSONSocket extends DoorSocket {
    private static final String LOG_TAG = DoorJSONSocket.class.getSimpleName();
    public Event<DoorPacket> onJSONReceived;

    public DoorJSONSocket(Socket socket, SocketConnectionListener listener) {
        super(socket, listener);
        WiccaLogger.trace(LOG_TAG, "door json socket created");
        // Set up OnJSONReceived event
        this.onJSONReceived = new Event<>("OnDoorJSONSocketJSONReceived Event");

        // Registered after the onMessage handler that the DoorSocket constructor already added,
        // which refreshes the last-data time.
        this.onMessage.addHandler(new EventHandler<String>() {
            @Override
            public void onEvent(String object) {
                WiccaLogger.trace(LOG_TAG, "String Emitted:  {} " + object);
                handleJsonMessage(object);
            }

        });
    }

    private void handleJsonMessage(String message) {
        // Parse Json...
        Gson gsonConverter = new Gson();
        WiccaLogger.trace(LOG_TAG, "Json Received type:  {} " + message);

        // Gson returns null for empty input, which the check below catches, while malformed JSON
        // makes fromJson throw.
        DoorPacket packet = gsonConverter.fromJson(message, DoorPacket.class);
        if (packet == null) {
            WiccaLogger.warn(LOG_TAG, "empty packet : {}" + message);
            return;
        }
        // A missing type, or a type string that matches no DoorContract.Type wire name, leaves
        // this field null.
        if (packet.getType() == null) {

            WiccaLogger.warn(LOG_TAG, "unknown type in packet : {}" + message);
        } else {
            WiccaLogger.trace(LOG_TAG, "Door packet:  {} " + packet);
            this.onJSONReceived.fire(packet);
        }
        // Pong bodies are not logged, which keeps keep-alive replies out of the debug log; packets
        // with a null type still get their body logged.
        if (!DoorContract.Type.PONG.equals(packet.getType())) {
            WiccaLogger.debug(LOG_TAG, "Received Message Body : " + packet.getBody());
        }
    }

    public void sendPacket(DoorPacket packet, ICallback<Void, Void> callback) {
        Gson gsonConverter = new Gson();
        // Fields left null, such as uaInfo from the four-argument constructor, are omitted under
        // Gson's default settings.
        String message = gsonConverter.toJson(packet);
        WiccaLogger.trace(LOG_TAG, "Sending message  {} " + message);
        super.send(message, callback);
        WiccaLogger.debug(LOG_TAG, "Sent Message Body : " + packet.getBody());

    }
}
