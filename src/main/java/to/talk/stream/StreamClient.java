/*
 * Manages per-user login streams carried over a door proxy connection. login stores a StreamInfo
 * and asks the DoorStreamProtocolHandler to start the stream. Server data returns through the
 * handler's listener into XmlPacketParser, whose events update StreamInfoStore, complete the
 * waiting login callback and fire this class's public events. A login callback waits in
 * pendingStreamsCallbacksMap until its stream connects or fails. connectedEntities follows this
 * class's own connect, disconnect and remove events, and each of those changes also fires
 * onPseudoConnectionStateChange. Outgoing packets are routed by user id to the stored stream id.
 */
package to.talk.stream;

import android.content.Context;

import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.DeviceInfoUtil;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.threading.ExecutorUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import to.talk.doorProxy.DoorClient;
import to.talk.doorProxy.protocol.DoorContract;
import to.talk.doorProxy.protocol.stream.DoorStreamProtocolHandler;
import to.talk.doorProxy.protocol.stream.exception.NoSuchStreamException;
import to.talk.doorProxy.protocol.stream.exception.StreamAlreadyAddedException;
import to.talk.stream.config.LoginConfig;
import to.talk.stream.objects.LoginError;
import to.talk.stream.objects.StreamInfo;
import to.talk.stream.packets.IncomingXML;
import to.talk.stream.packets.StreamAuthResult;
import to.talk.stream.packets.StreamFailureInfo;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;
import to.talk.stream.store.StreamInfoStore;
import to.talk.stream.xml.PseudoConnectionPacketMaker;
import to.talk.stream.xml.XMLUtils;
import to.talk.stream.xml.XmlPacketParser;

public class StreamClient {

  private static final String LOG_TAG = StreamClient.class.getSimpleName();

  /**
   * Fired for every single connect, disconnect or removal. It reports the latest change, not
   * whether any entity is still connected.
   */
  public enum PseudoConnectionState {Connected, Disconnected}

  private final DoorStreamProtocolHandler doorStreamHandler;
  private final StreamInfoStore streamInfoStore;
  /**
   * Keyed by StreamInfo, so lookups depend on StreamInfo equality. Entries are added by login and
   * removed when the stream connects, fails, or its start write fails.
   */
  private final Map<StreamInfo, ICallback<String, LoginError>> pendingStreamsCallbacksMap = new HashMap<>();
  private final XmlPacketParser xmlPacketParser = new XmlPacketParser();
  /**
   * User ids changed only through the onEntity methods, which run from this class's own stream
   * events.
   */
  private final Set<String> connectedEntities = new HashSet<>();

  private final LoginConfig config;
  private final Context context;

  public final Event<IncomingPacket> onPacketReceived = new Event<>("on-packet-received");
  public final Event<String> onStreamConnected = new Event<>("on connect");
  public final Event<String> onStreamRemoved = new Event<>("stream removed by server");
  public final Event<LoginError> onStreamConnectFailed = new Event<>("stream connection failed");
  public final Event<String> onStreamDisconnected = new Event<>("on-stream-disconnect");
  public final Event<PseudoConnectionState> onPseudoConnectionStateChange = new Event<>("PseudoConnection state changed");


  public StreamClient(Context context, DoorClient doorClient, KeyValueStore keyValueStore, LoginConfig config) {
    this.config = config;
    streamInfoStore = new StreamInfoStore(keyValueStore);
    doorStreamHandler = doorClient.getStreamHandler();
    this.context = context;

    doorStreamHandler.addListener(new DoorStreamProtocolHandler.Listener() {

      // A stream end reported by the door takes the same path as a disconnect parsed from stream
      // data.
      @Override
      public void onStreamEnded(String stream_id) {
        handleStreamEnd(stream_id);
      }

      @Override
      public void onStreamPacket(String stream_id, String data) {
        // Raw stream data is parsed here, and its results arrive through the xmlPacketParser
        // handlers registered below.
        xmlPacketParser.parse(stream_id, data);
      }

      @Override
      public void onStreamsChanged(Set<String> active_streams) {
        // Stored users whose stream is missing from the new active set are reported as
        // disconnected.
        for (String userId : streamInfoStore.getUserIds()) {
          StreamInfo streamInfo = streamInfoStore.getStreamInfo(userId);
          // The store is not changed here. Handling onStreamDisconnected only drops the user id
          // from connectedEntities.
          if (streamInfo == null || !active_streams.contains(streamInfo.getStreamId())) {
            onStreamDisconnected.fire(userId);
          }
        }
      }

      @Override
      public void onStreamStarted() {
        WiccaLogger.debug(LOG_TAG, "on door session started");
        for (StreamInfo streamInfo : streamInfoStore.getStreamInfos()) {
          if (pendingStreamsCallbacksMap.containsKey(streamInfo)) {
            WiccaLogger.debug(LOG_TAG, "Stream pending: {}" + streamInfo);
          } else {
            WiccaLogger.debug(LOG_TAG, "send stream start: {}" + streamInfo);
            openStream(streamInfo, createStreamCallback(streamInfo));
          }
        }
      }
    });

    // Events carry an Object payload, so each handler casts it to the type the parser fires for
    // that event.
    xmlPacketParser.onStreamAdded.addHandler(o -> {
      StreamAuthResult result = (StreamAuthResult) o;
      handleAuthResult(result);
    });
    // A reclaimed stream brings no new auth token, so it goes straight to the connect path without
    // a store update.
    xmlPacketParser.onStreamReclaimed.addHandler(o -> {
      String streamId = (String) o;
      handleStreamConnect(streamId);
    });
    xmlPacketParser.onStreamFailed.addHandler(new EventHandler() {
      @Override
      public void onEvent(Object o) {
        StreamFailureInfo failureInfo = (StreamFailureInfo) o;
        handleStreamFailed(failureInfo);
      }

      // Drops the stored stream and fails any waiting login with the server's error.
      // onStreamConnectFailed fires even when the stream id is unknown to the store.
      public void handleStreamFailed(StreamFailureInfo failureInfo) {
        String streamId = failureInfo.getStreamId();
        StreamInfo streamInfo = streamInfoStore.getActiveStreamInfo(streamId);
        LoginError loginError = failureInfo.getError();
        if (streamInfo != null) {
          streamInfoStore.removeStreamInfo(streamInfo);
          if (pendingStreamsCallbacksMap.containsKey(streamInfo)) {
            pendingStreamsCallbacksMap.remove(streamInfo).onError(loginError);
          }
        }
        onStreamConnectFailed.fire(loginError);
      }
    });
    xmlPacketParser.onStreamLost.addHandler(new EventHandler() {
      @Override
      public void onEvent(Object o) {
        String streamId = (String) o;
        handleStreamLost(streamId);
      }

      // An unknown stream id is ignored. A known one is removed from the store and reported
      // through onStreamRemoved, which also drops it from connectedEntities.
      public void handleStreamLost(String streamId) {
        StreamInfo streamInfo = streamInfoStore.getActiveStreamInfo(streamId);
        if (streamInfo != null) {
          streamInfoStore.removeStreamInfo(streamInfo);
          onStreamRemoved.fire(streamInfo.getUserId());
        }
      }
    });
    xmlPacketParser.onStreamDisconnected.addHandler(o -> {
      String streamId = (String) o;
      handleStreamEnd(streamId);
    });
    xmlPacketParser.onStreamPacketReceived.addHandler(new EventHandler() {
      @Override
      public void onEvent(Object o) {
        IncomingXML incoming = (IncomingXML) o;
        handleIncomingPacket(incoming);
      }

      public void handleIncomingPacket(IncomingXML incoming) {
        String streamId = incoming.getStreamId();
        IPacket packet = incoming.getPacket();
        // The packet is tagged with the id returned by StreamInfo.extractStreamId, not the raw
        // stream id given by the parser.
        IncomingPacket incomingPacket = new IncomingPacket(StreamInfo.extractStreamId(streamId), packet);
        // Exceptions from any onPacketReceived handler are caught and logged with the packet XML,
        // so they do not propagate back into the parser's event dispatch.
        try {
          onPacketReceived.fire(incomingPacket);
        } catch (Exception e) {
          WiccaLogger.error(LOG_TAG, " {} " + XMLUtils.toXml(incomingPacket));
          WiccaLogger.error(LOG_TAG, "Misbehaving Handler for incoming Packet: {}");
          WiccaLogger.error(LOG_TAG, e);
        }
      }
    });

    // Registers the handlers that keep connectedEntities in step with onStreamConnected,
    // onStreamDisconnected and onStreamRemoved.
    registerStreamEvents();
  }

  /**
   * Stores the new auth token before the connect path runs, so the store already holds it when
   * onStreamConnected handlers fire.
   */
  private void handleAuthResult(StreamAuthResult result) {
    String streamId = result.getStreamId();
    streamInfoStore.updateAuthToken(streamId, result.getAuthToken());
    handleStreamConnect(streamId);
  }

  public Set<String> getConnectedEntities() {
    // Read-only view of the live set, so it reflects later connects and disconnects.
    return Collections.unmodifiableSet(connectedEntities);
  }

  public void sendPacket(String entityId, OutgoingPacket packet) {
    sendTypedPacket(entityId, packet, DoorContract.Type.STREAM_PACKET);
  }

  /**
   * entityId is the user id the store is keyed by. When no stream is found, either in the store or
   * in the door handler, the packet is logged and onReceived is called directly on the calling
   * thread. A door send result instead completes the packet on the app scheduler.
   */
  public void sendTypedPacket(String entityId, OutgoingPacket packet, DoorContract.Type type) {
    StreamInfo streamInfo = streamInfoStore.getStreamInfo(entityId);
    if (streamInfo != null) {
      String packetXML = XMLUtils.toXml(packet.getPacket());
      try {
        doorStreamHandler.sendStreamPacket(streamInfo.getStreamId(), packetXML, type, createPacketCallback(packet));
      } catch (NoSuchStreamException e) {
        logUnsentPacket("Stream " + entityId + " does not exist on DoorStreamHandler", packet);
        packet.onReceived();
      }
    } else {
      logUnsentPacket("Stream " + entityId + " does not exist", packet);
      packet.onReceived();
    }
  }

  public void login(Credential credentials, ICallback<String, LoginError> loginCallback) {
    WiccaLogger.debug(LOG_TAG, "login : {}" + credentials.getJid());
    // The user id is the Jid string with a unique suffix from StreamInfo.appendUniqueSuffix, and
    // the stream is stored under this id.
    String uniqueUserId = StreamInfo.appendUniqueSuffix(credentials.getJidString());
    StreamInfo streamInfo = new StreamInfo(uniqueUserId, credentials);
    // Registered before openStream, so the start-failure callback and the later connect or failure
    // events can find it.
    pendingStreamsCallbacksMap.put(streamInfo, loginCallback);

    StreamInfo pendingStream = streamInfoStore.getStreamInfo(streamInfo.getUserId());
    if (pendingStream == null) {
      WiccaLogger.debug(LOG_TAG, "send stream start: {}" + streamInfo);
      openStream(streamInfo, createStreamCallback(streamInfo));
    } else {
      WiccaLogger.error(LOG_TAG, "stream already exists: {}" + pendingStream);
    }
  }

  /**
   * A failed write of the stream start lands here. It drops the stored stream and
   * completes the login with an UNKNOWN error, if a login is still pending for it.
   */
  private ICallback<Void, Void> createStreamCallback(final StreamInfo streamToBeAdded) {
    return new ICallback<Void, Void>() {
      @Override
      public void onError(Void aVoid) {
        streamInfoStore.removeStreamInfo(streamToBeAdded);
        LoginError loginError = new LoginError();
        loginError.setReason(LoginError.LoginFailureReason.UNKNOWN);
        ICallback<String, LoginError> loginCallback = pendingStreamsCallbacksMap.remove(streamToBeAdded);
        if (loginCallback != null) {
          loginCallback.onError(loginError);
        }
      }
    };
  }

  /**
   * Returns the stream id stored for a user id, or null when the store has none.
   */
  public String getStreamKey(String userId) {
    StreamInfo streamInfo = streamInfoStore.getStreamInfo(userId);
    return streamInfo != null ? streamInfo.getStreamId() : null;
  }

  private void registerStreamEvents() {
    onStreamConnected.addHandler(o -> onEntityConnected(o));
    onStreamDisconnected.addHandler(o -> onEntityDisconnected(o));
    onStreamRemoved.addHandler(o -> onEntityRemoved(o));
  }

  /*package-visible*/ final void onEntityConnected(String entityId) {
    connectedEntities.add(entityId);
    onPseudoConnectionStateChange.fire(PseudoConnectionState.Connected);
  }

  /*package-visible*/ final void onEntityDisconnected(String entityId) {
    connectedEntities.remove(entityId);
    onPseudoConnectionStateChange.fire(PseudoConnectionState.Disconnected);
  }

  /*package-visible*/ final void onEntityRemoved(String entityId) {
    connectedEntities.remove(entityId);
    onPseudoConnectionStateChange.fire(PseudoConnectionState.Disconnected);
  }

  /*package-visible*/ final void handleStreamConnect(String streamId) {
    WiccaLogger.debug(LOG_TAG, "handle stream connect: {}" + streamId);
    StreamInfo streamInfo = streamInfoStore.getActiveStreamInfo(streamId);
    if (streamInfo == null) {
      return;
    }
    String userId = streamInfo.getUserId();
    if (pendingStreamsCallbacksMap.containsKey(streamInfo)) {
      ICallback<String, LoginError> loginCallback = pendingStreamsCallbacksMap.remove(streamInfo);
      String token = streamInfo.getCredentials().getToken();
      WiccaLogger.debug(LOG_TAG, "firing login callback");
      loginCallback.onSuccess(token);
    }
    onStreamConnected.fire(userId);
  }

  private static void logUnsentPacket(String message, OutgoingPacket packet) {
    WiccaLogger.error(LOG_TAG, message + " packet contents : " + packet.getPacket());
  }

  /*package-visible*/ final void handleStreamEnd(String streamId) {
    WiccaLogger.debug(LOG_TAG, "handle stream end: {}" + streamId);
    StreamInfo streamInfo = streamInfoStore.getActiveStreamInfo(streamId);
    WiccaLogger.debug(LOG_TAG, "StreamInfo: {}" + streamInfo);
    if (streamInfo == null) {
      return;
    }
    streamInfoStore.removeStreamInfo(streamInfo);
    onStreamRemoved.fire(streamInfo.getUserId());
  }

  /**
   * Stores the stream before startStream, so responses and later session restarts find it. On
   * StreamAlreadyAddedException the entry just stored is removed and the callback is not called.
   */
  private void openStream(StreamInfo streamInfo, ICallback<Void, Void> callback) {
    try {
      streamInfoStore.putStreamInfo(streamInfo);
      String pseudoConnectionData = PseudoConnectionPacketMaker.buildStreamHeader(streamInfo.getStreamId(),
              streamInfo.getCredentials(), config);
      WiccaLogger.debug(LOG_TAG, "Opening Stream  {} " + pseudoConnectionData);
      String clientInfo = DeviceInfoUtil.getDeviceInfo(context);
      doorStreamHandler.startStream(streamInfo.getStreamId(), streamInfo.getUserId(), pseudoConnectionData, clientInfo, callback);
    } catch (StreamAlreadyAddedException e) {
      WiccaLogger.error(LOG_TAG, "duplicate stream" + e);
      streamInfoStore.removeStreamInfo(streamInfo);
    }
  }

  /**
   * A door success runs packet.onReceived and a door error runs packet.onSent. Both run on the app
   * scheduler, and a null packet is skipped.
   */
  private static ICallback<Void, Void> createPacketCallback(final OutgoingPacket packet) {
    return new ICallback<Void, Void>() {
      @Override
      public void onSuccess(Void aVoid) {
        notifyReceived(aVoid);
      }

      @Override
      public void onError(Void aVoid) {
        notifySent(aVoid);
      }

      public void notifySent(Void ignored) {
        if (packet != null) {
          ExecutorUtils.runOnAppScheduler(packet::onSent)
          ;
        }
      }

      public void notifyReceived(Void ignored) {
        if (packet != null) {
          ExecutorUtils.runOnAppScheduler(packet::onReceived)
          ;
        }
      }
    };
  }

}
