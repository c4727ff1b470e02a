/*
 * Talks to a number-mapping service in two ways. It sends request packets over a stream connection
 * (syncContact, getPhonebook) and makes signed HTTP calls through Retrofit and RxJava (addNumber,
 * getLocalMappings). Stream requests are tracked by packet id in two maps. sendPacket records the
 * outgoing packet and its callback. handlePacket, registered in the constructor, matches each
 * reply by id, works out the request type from the stored packet, parses the reply and calls the
 * typed callback. HTTP replies reach their callbacks from onNext; on failure the error is only
 * logged.
 */
package co.prisalor.app.confundo;

import co.prisalor.app.confundo.callbacks.AddNumberResponseReceivedCallback;
import co.prisalor.app.confundo.callbacks.DeleteNumberResponseReceivedCallback;
import co.prisalor.app.confundo.callbacks.GetLocalMappingsResponseReceivedCallBack;
import co.prisalor.app.confundo.callbacks.GetPhonebookResponseReceivedCallback;
import co.prisalor.app.confundo.callbacks.IConfundoCallback;
import co.prisalor.app.confundo.utils.PacketParser;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.NumberMapping;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.RetrofitUtils;
import co.prisalor.utils.ReverseNumberMappings;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Response;
import retrofit.http.Body;
import retrofit.http.POST;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.StreamClient;
import to.talk.stream.packets.serverProxy.IPacket;
import to.talk.stream.packets.serverProxy.IncomingPacket;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class ConfundoClient {
  private static final String LOG_TAG = ConfundoClient.class.getSimpleName();
  /**
   * This timeout, in seconds, is passed to the signed Retrofit service.
   */
  private static final int TIMEOUT_VALUE_IN_SECONDS = 15;
  private final StreamClient client;
  /**
   * Maps a request id to the outgoing packet sent with it. The stored packet is used to recover
   * the request type once the reply arrives.
   */
  private Map<String, IPacket> iqPacketMap = new HashMap<>();
  /**
   * Maps the same id to the caller's callback. A reply counts as ours only while both maps hold
   * the id.
   */
  private Map<String, IConfundoCallback> callbacks = new HashMap<>();
  private ConfundoProteusApi confundoProteusApi;

  public ConfundoClient(StreamClient client, String endpoint, String appName, String appSecret) {
    WiccaLogger.debug(LOG_TAG, "Initializing with endpoint: " + endpoint);

    this.client = client;
    this.confundoProteusApi = RetrofitUtils.createSignedService(ConfundoProteusApi.class, endpoint, appName, appSecret, TIMEOUT_VALUE_IN_SECONDS, LOG_TAG, null);

    // The handler is registered at construction, so replies to any later sendPacket are caught.
    subscribeToPackets();
  }

  public void syncContact(final String guid, String streamKey, final PhoneNumber callerNumber, final PhoneNumber destinationNumber, boolean force, final AddNumberResponseReceivedCallback callback) {
    WiccaLogger.debug(LOG_TAG, "Syncing contact to server :" + destinationNumber + ", forceAdd: " + force);
    // The reply comes back through handlePacket as onAddNumberResponse, with the parsed mapping
    // and the phonebook version.
    OutgoingPacket addNumberPacket = ConfundoPacketMaker.buildAddNumberPacket(callerNumber, destinationNumber, guid, force);
    sendPacket(streamKey, callback, addNumberPacket);
  }

  public void addNumber(PhoneNumber callerNumber, PhoneNumber destinationNumber, final AddNumberResponseReceivedCallback callback) {
    WiccaLogger.debug(LOG_TAG, "Add number through proteus");
    // The force flag is not taken as a parameter here, because AddNumberRequest always sends true.
    AddNumberRequest addNumberRequest = new AddNumberRequest(new AddNumberRequest.Number(callerNumber), new AddNumberRequest.Number(destinationNumber));

    confundoProteusApi.addNumber(addNumberRequest)
      .subscribeOn(Schedulers.io())
      .subscribe(new Subscriber<AddNumberResponse>() {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
          WiccaLogger.error(LOG_TAG, "An error in ConfundoClient#addNumber");
        }

        @Override
        public void onNext(AddNumberResponse addNumberResponse) {
          callback.onAddNumberResponse(addNumberResponse.mapping, addNumberResponse.version);
        }
      });
  }

  public void getLocalMappings(int version, PhoneNumber calleeNumber, GetLocalMappingsResponseReceivedCallBack callback) {
    WiccaLogger.debug(LOG_TAG, "Get local mappings through proteus");
    // version is the caller's current mapping version, and the server compares it against its own.
    GetLocalMappingsRequest request = new GetLocalMappingsRequest(version, calleeNumber);

    confundoProteusApi.getLocalMappings(request)
      .subscribeOn(Schedulers.io())
      .subscribe(new Subscriber<Response<GetLocalMappingsResponse>>() {
        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
          WiccaLogger.error(LOG_TAG, "An error in ConfundoClient#getLocalMappings. Error: {}", e);
        }

        @Override
        public void onNext(Response<GetLocalMappingsResponse> response) {
          // HTTP 304 means nothing is newer than the sent version. In that case, and when the body
          // is missing, the callback is not called. Only a parsed body reaches it, wrapped in
          // ReverseNumberMappings.
          if (response.code() == 304) {
              WiccaLogger.debug(LOG_TAG, "ConfundoClient#getLocalMappings: No new mappings...");
          } else if (response.body() == null) {
            WiccaLogger.error(LOG_TAG, "ConfundoClient#getLocalMappings: Unexpected response code: " + response.code());
          } else {
            callback.onLocalMappingsResponse(response.body().version, new ReverseNumberMappings(response.body().mappings));
          }
        }
      });
  }

  public String getPhonebook(String guid, String streamKey, final PhoneNumber callerNumber, int version, final GetPhonebookResponseReceivedCallback callback) {
    WiccaLogger.debug(LOG_TAG, "Issuing getPhonebook packet");
    OutgoingPacket getPhonebookPacket = ConfundoPacketMaker.buildGetPhonebookPacket(version, guid, callerNumber);
    sendPacket(streamKey, callback, getPhonebookPacket);
    // Returns the generated packet id, so the caller can tell which request a later phonebook
    // response answers.
    return PacketParser.getId(getPhonebookPacket.getPacket());
  }

  private void sendPacket(String streamKey, IConfundoCallback responseReceivedCallback, OutgoingPacket outgoingPacket) {
    String id = PacketParser.getId(outgoingPacket.getPacket());
    // Both maps are filled before sending, so even an immediate reply finds its entries.
    iqPacketMap.put(id, outgoingPacket.getPacket());
    callbacks.put(id, responseReceivedCallback);
    client.sendTypedPacket(streamKey, outgoingPacket, DoorContract.Type.OMS_PACKET);
  }

  private void subscribeToPackets() {
    client.onPacketReceived.addHandler(o -> {
      // Every packet arriving on the stream passes through here and is cast to IncomingPacket.
      handlePacket((IncomingPacket) o);
    });
  }

  private void handlePacket(IncomingPacket incomingPacket) {
    String id = PacketParser.getId(incomingPacket);

    // A packet whose id has no pending request is ignored.
    if (isAwaitingResponse(id)) {
      WiccaLogger.debug(LOG_TAG, "Response Received from Confundo for ID : " + id);
      // The request type comes from the stored outgoing packet, not from the reply.
      String packetType = getPacketType(iqPacketMap.get(id));
      iqPacketMap.remove(id);
      // The phonebook version is parsed for every reply type before dispatch.
      int version = PacketParser.getPhonebookVersion(incomingPacket);
      WiccaLogger.debug(LOG_TAG, "Packet Type : " + packetType + " | Packet ID : " + id + " | Phonebook Version : " + version);
      switch (packetType) {
        case "addNumber":
          NumberMapping mapping = PacketParser.parsePhonebookUpdateMapping(incomingPacket);
          AddNumberResponseReceivedCallback addnr = (AddNumberResponseReceivedCallback) callbacks.get(id);
          addnr.onAddNumberResponse(mapping, version);
          // Both entries are removed. A second reply with the same id is then ignored,
          // because isAwaitingResponse needs both entries.
          callbacks.remove(id);
          break;

        case "deleteNumber":
          DeleteNumberResponseReceivedCallback delnr = (DeleteNumberResponseReceivedCallback) callbacks.get(id);
          delnr.onDeleteNumberResponse(version);
          callbacks.remove(id);
          break;

        case "getPhonebook":
          List<NumberMapping> phonebook = PacketParser.parsePhonebook(incomingPacket);
          GetPhonebookResponseReceivedCallback gpr = (GetPhonebookResponseReceivedCallback) callbacks.get(id);
          gpr.onPhonebookResponse(phonebook, version);
          callbacks.remove(id);
          break;
      }
    }
    //else it is someone else's packet
  }

  private boolean isAwaitingResponse(String id) {
    return (callbacks.get(id) != null && iqPacketMap.get(id) != null);
  }

  private String getPacketType(IPacket iqPacket) {
    String packetType;

    // The checks run in order: addNumber, then deleteNumber, then getPhonebook. Any other packet
    // gets "other", which matches no case in handlePacket.
    if (iqPacket.hasChild("addNumber"))
      packetType = "addNumber";
    else if (iqPacket.hasChild("deleteNumber"))
      packetType = "deleteNumber";
    else if (iqPacket.hasChild("getPhonebook"))
      packetType = "getPhonebook";
    else packetType = "other";

    return packetType;
  }

  /**
   * Retrofit resolves these relative paths against the endpoint given to the constructor. Each
   * call returns a cold Observable, so nothing is sent until it is subscribed.
   */
  private interface ConfundoProteusApi {
    @POST("addNumber")
    Observable<AddNumberResponse> addNumber(@Body AddNumberRequest addNumberRequest);

    @POST("getLocalMappings")
    Observable<Response<GetLocalMappingsResponse>> getLocalMappings(@Body GetLocalMappingsRequest getLocalMappingsRequest);
  }

  /**
   * Gson serializes this using the SerializedName keys, so the destination is sent as
   * "destinationPrefix" and force always goes out as true.
   */
  private static class AddNumberRequest {
    @SerializedName("callerNumber")
    public final Number callerNumber;

    @SerializedName("destinationPrefix")
    public final Number destinationNumber;

    @SerializedName("force")
    public final boolean force = true;

    private AddNumberRequest(Number callerNumber, Number destinationNumber) {
      this.callerNumber = callerNumber;
      this.destinationNumber = destinationNumber;
    }

    private static class Number {
      @SerializedName("countryCode")
      public final String countryCode;

      @SerializedName("nationalNumber")
      public final String nationalNumber;

      /**
       * Both parts are copied as strings from PhoneNumber.
       */
      private Number(PhoneNumber phoneNumber) {
        this.countryCode = phoneNumber.getCountryCode();
        this.nationalNumber = phoneNumber.getNationalNumber();
      }
    }
  }

  private static class GetLocalMappingsRequest {
    @SerializedName("apiVersion")
    public final int apiVersion;

    @SerializedName("version")
    public final int version;

    @SerializedName("calleeNumber")
    public final PhoneNumber calleeNumber;

    private GetLocalMappingsRequest(int version, PhoneNumber smsNumber) {
      // apiVersion is fixed at 1, and the smsNumber parameter is sent as calleeNumber.
      this.apiVersion = 1;
      this.version = version;
      this.calleeNumber = smsNumber;
    }
  }

  public static class GetLocalMappingsResponse {
    @SerializedName("version")
    public int version;

    /**
     * The mapping table arrives as string keys to lists of strings and is passed unchanged to
     * ReverseNumberMappings.
     */
    @SerializedName("callerMappings")
    public Map<String, ArrayList<String>> mappings;

    @Override
    public String toString() {
      return "GetLocalMappingsResponse{" +
        "version=" + version +
        ", mappings=" + mappings +
        '}';
    }
  }

  /**
   * Gson fills these private fields by reflection, and the outer class reads them directly in
   * addNumber's onNext.
   */
  public static class AddNumberResponse {
    @SerializedName("version")
    private int version;

    @SerializedName("mapping")
    private NumberMapping mapping;

    @Override
    public String toString() {
      return "AddNumberResponse{" +
        "version=" + version +
        ", mapping=" + mapping +
        '}';
    }
  }
}
