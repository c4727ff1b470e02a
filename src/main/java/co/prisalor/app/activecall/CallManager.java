/*
 * Keeps one process-wide coordinator between the SIP layer and the app's call screens, built by
 * initialize, with getInstance returning null until then. Bus events from the SIP wrapper and the
 * app (incoming call, call state change, IP change, PSTN pick-up, mute change) are handled
 * directly or rescheduled onto the app executor. Each call is tracked twice: by unique id in a
 * meta-info map holding its SIPCall, AppCallState and start and end times, and by SIPCall in a map
 * to its resolved CallItem. Every state change goes through notifyStateChange, which updates
 * timing, resolves the CallItem and fans out to registered listeners and to bus events. The static
 * lock guards creating meta info and the hang-requested check that races with hang-up.
 */
package co.prisalor.app.activecall;

import co.prisalor.app.activecall.auth.AuthManager;
import co.prisalor.app.activecall.contracts.AbstractListener;
import co.prisalor.app.activecall.contracts.IAccountService;
import co.prisalor.app.call_log.RingoCallLogService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.network.IpChangedEvent;
import co.dornevex.droid.sipwrapper.CallState;
import co.dornevex.droid.sipwrapper.Codec;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.SIPCall;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.IncomingCallEvent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CallManager extends AbstractListener<ICallStateListener> {
  /**
   * Static but assigned in the constructor from the default bus, so initialize can register the
   * new instance right after constructing it.
   */
  private static EventBus eventBus;
  private static CallManager instance;
  private static final String LOG_TAG = CallManager.class.getSimpleName();
  private static final Object lock = new Object();

  private final ISIP sip;
  private final SipEndpointUtil sipEndpointUtil;
  private final RingoCallLogService ringoCallLogService;
  /**
   * Filled up front by placeCall and, for incoming calls, once contact lookup finishes;
   * resolveCallItem reads it before falling back to a fresh conversion.
   */
  private final Map<SIPCall, CallItem> sipCallToItem;
  private final CallObjectConverter callObjectConverter;
  /**
   * Keyed by unique call identifier; an entry is created when a call is placed or received, and
   * every per-id query and state update reads from here.
   */
  private final Map<String, CallMetaInfo> callUniqueIdToMetaInfoMap;

  /**
   * Volatile because it is written from the incoming-call callback on the ui executor, the
   * makeCall callback and performHangUp, and read through getActiveCall.
   */
  private volatile CallItem activeCall;

  private CallManager(ISIP sip, ContactsStore contactStore, final IAccountService accountService,
                     RingoCallLogService ringoCallLogService) {
    this.sip = sip;
    this.sipEndpointUtil = new SipEndpointUtil(accountService);
    this.ringoCallLogService = ringoCallLogService;
    this.sipCallToItem =  Collections.synchronizedMap(new HashMap<SIPCall, CallItem>());
    this.callObjectConverter = new CallObjectConverter(contactStore, sipEndpointUtil);
    this.callUniqueIdToMetaInfoMap = Collections.synchronizedMap(new HashMap<String, CallMetaInfo>());
    this.eventBus = EventBus.getDefault();
  }

  public static CallManager getInstance() {
    return instance;
  }

  /**
   * Synchronized so concurrent first calls build one instance; later calls ignore their arguments
   * and return the existing one. Registering subscribes every onEvent method to the bus, and codec
   * priorities are pushed to the SIP layer once.
   */
  public synchronized static CallManager initialize(ISIP sip, ContactsStore contactsStore, IAccountService accountService,
                                                RingoCallLogService ringoCallLogService) {
    if (instance == null) {
      instance = new CallManager(sip, contactsStore, accountService, ringoCallLogService);
      eventBus.register(instance);
      instance.configureCodecs();
    }
    return instance;
  }

  /**
   * A cellular call being picked up ends every SIP call, without looking at their states.
   */
  public void onEvent(PstnCallStateEventPublisher.PhonePickedUpEvent phonePickedUpEvent) {
    hangUpAllCalls();
  }

  /**
   * Only the outgoing mute flag is forwarded to the SIP layer.
   */
  public void onEvent(SoundManager.MuteSettingChangedEvent muteSettingChangedEvent) {
    boolean isMuted = muteSettingChangedEvent.isOutGoingMute();
    sip.setMuted(isMuted);
  }

  /**
   * A network address change drops calls, but only when at least one tracked call is still
   * ongoing.
   */
  public void onEvent(IpChangedEvent ipChangedEvent) {
    WiccaLogger.debug(LOG_TAG, "on ip change event");
    if (this.hasOngoingCalls()) {
      hangUpAllCalls();
    }
  }

  /**
   * The handler runs later on the app executor, so the bus delivery thread returns at once.
   */
  public void onEvent(final IncomingCallEvent event) {
    scheduleOnApp(new Runnable() {
      @Override
      public void run() {
        handleIncomingCall(event);
      }
    });
  }

  /**
   * Meta info is registered as RINGING before the CallItem is resolved, so state queries,
   * sendRinging and hang-up can find the id while the contact lookup is still pending.
   */
  private void handleIncomingCall(IncomingCallEvent event) {
    WiccaLogger.debug(LOG_TAG, "Incoming call: " + event.call);
    final SIPCall sipCall = event.call;
    synchronized (lock) {
      CallMetaInfo callMetaInfo = new CallMetaInfo(sipCall);
      callMetaInfo.setState(AppCallState.RINGING);
      this.callUniqueIdToMetaInfoMap.put(sipCall.getUniqueCallIdentifier(), callMetaInfo);
    }
    Futures.addCallback(callObjectConverter.toCallItem(sipCall), new FutureCallback<CallItem>() {
      @Override
      public void onSuccess(CallItem result) {
        // activeCall is written on the ui executor here but on the app executor in performHangUp,
        // so the hang-requested check and the write are done under the lock.
        synchronized (CallManager.lock) {
          CallManager.this.sipCallToItem.put(sipCall, result);
          // If a hang-up was requested while the contact lookup ran, the item is still mapped but
          // is not made the active call.
          if (!isHangRequested(sipCall.getUniqueCallIdentifier())) {
            CallManager.this.activeCall = result;
          }
        }
        WiccaLogger.debug(LOG_TAG, "CallItem: " + result);
        // Incoming calls are always logged with the P2P flow type.
        ringoCallLogService.logCall(result.getContactItem().getPhoneNumber(), CallFlowType.P2P);
        eventBus.post(new NewIncomingCallEvent(result));
      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.warn(LOG_TAG, "failure: toCallItem for incoming call " + sipCall, t);
      }
    }, RingoExecutors.ui);
  }

  public void onEvent(CallStateChangeEvent callStateChangeEvent) {
    final CallStateChangeEvent stateChangeEvent = callStateChangeEvent;
    scheduleOnApp(new Runnable() {
      @Override
      public void run() {
        handleCallStateChange(stateChangeEvent);
      }
    });
  }

  /**
   * Maps the SIP state and reuses the common transition path. For example, CONFIRMED arriving for
   * a call in CONNECTING becomes ACTIVE and stamps the start time.
   */
  private void handleCallStateChange(CallStateChangeEvent callStateChangeEvent) {
    AppCallState appCallState = toAppCallState(callStateChangeEvent.getCallState());
    notifyStateChange(getSipCall(callStateChangeEvent.getUniqueCallId()), appCallState);
  }

  /**
   * Completes at once from the cached item when the id's SIPCall is mapped; otherwise it builds a
   * fresh item through the converter.
   */
  public ListenableFuture<CallItem> getCallItem(String uniqueCallId) {
    SIPCall sipCall = getSipCall(uniqueCallId);
    return resolveCallItem(sipCall);
  }

  /**
   * Returns null for an id that was never placed or received.
   */
  public AppCallState getCallState(String uniqueCallId) {
    return callUniqueIdToMetaInfoMap.containsKey(uniqueCallId) ?
            callUniqueIdToMetaInfoMap.get(uniqueCallId).getState()
            : null;
  }

  /**
   * Null for an unknown id, or for a known call that has not yet become active.
   */
  public Long getStartTime(String uniqueCallId) {
    CallMetaInfo callMetaInfo = callUniqueIdToMetaInfoMap.get(uniqueCallId);
    return callMetaInfo != null ?
            callMetaInfo.getStartTime()
            : null;
  }

  /**
   * Null until the call first reaches COMPLETED.
   */
  public Long getEndTime(String uniqueCallId) {
    CallMetaInfo callMetaInfo = callUniqueIdToMetaInfoMap.get(uniqueCallId);
    return callMetaInfo != null ?
            callMetaInfo.getEndTime()
            : null;
  }

  public boolean isActive(String uniqueCallId) {
    return AppCallState.ACTIVE.equals(getCallState(uniqueCallId));
  }

  public boolean isCompleted(String uniqueCallId) {
    AppCallState appCallState = getCallState(uniqueCallId);
    // appCallState is null for an unknown id, so it is logged as is and the comparison returns false.
    WiccaLogger.debug(LOG_TAG, "is call completed(), id: {}, state: {}", uniqueCallId, appCallState);
    return AppCallState.COMPLETED.equals(appCallState);
  }

  /**
   * A call counts as ongoing in every state except COMPLETED and HANG_REQUESTED. Entries are never
   * removed, so finished calls stay in the map and are skipped here. The map's monitor is held
   * while iterating so concurrent puts cannot interfere.
   */
  public boolean hasOngoingCalls() {
    synchronized (callUniqueIdToMetaInfoMap) {
      for (Map.Entry<String, CallMetaInfo> entry : callUniqueIdToMetaInfoMap.entrySet()) {
        AppCallState appCallState = entry.getValue().getState();
        if (!appCallState.equals(AppCallState.COMPLETED) && !appCallState.equals(AppCallState.HANG_REQUESTED)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * State and start time are set before the SIP answer. A later CONFIRMED event then arrives with
   * the old state ACTIVE, so isActiveTransition rejects it and the start time is not stamped
   * again. The id must already be known, as get is dereferenced directly.
   */
  public void answerCall(String callId) {
    WiccaLogger.debug(LOG_TAG, "Answering call: " + callId);
    callUniqueIdToMetaInfoMap.get(callId).setState(AppCallState.ACTIVE);
    callUniqueIdToMetaInfoMap.get(callId).setStartTime(System.currentTimeMillis());
    sip.answerCall(callId);
  }

  /**
   * Two asynchronous hops: the CallItem is resolved first, then requestHangUp moves the actual
   * hang-up onto the app executor.
   */
  public void hangUpCall(final String uniqueCallId) {
    Futures.addCallback(getCallItem(uniqueCallId), new FutureCallback<CallItem>() {
      @Override
      public void onSuccess(CallItem result) {
        requestHangUp(result);
      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.warn(LOG_TAG, "failure: getCallItem in hangUpCall for " + uniqueCallId, t);
      }
    });
  }

  /**
   * Outgoing calls are registered as CONNECTING, with their item mapped, before makeCall, so state
   * events arriving during setup find both entries.
   */
  public void placeCall(final CallItem callItem, final AuthManager.AuthParams authParams) {
    WiccaLogger.debug(LOG_TAG, "call request received for: {} with params {}", callItem, authParams);
    final Map<String, String> extraMap = new HashMap<>();

    final SIPCall sipCall;
    // P2P calls target the formatted contact number. Other calls use the identifier alone and
    // carry destination and call id from authParams, each header written both with and without the
    // X- prefix.
    if (callItem.isP2PCall()) {
      sipCall = sipEndpointUtil.createP2pCall(getFormattedNumber(callItem), callItem.getUniqueCallIdentifier());
      extraMap.put("X-Bypass-Media", "false");
    } else {
      sipCall = sipEndpointUtil.createCall(callItem.getUniqueCallIdentifier());
      extraMap.put("X-TT-Destination", authParams.getTtDestination());
      extraMap.put("TT-Destination", authParams.getTtDestination());
      extraMap.put("X-TT-Destination-2", authParams.getCallId());
      extraMap.put("TT-Destination-2", authParams.getCallId());
    }
    synchronized (lock) {
      CallMetaInfo callMetaInfo = new CallMetaInfo(sipCall);
      callMetaInfo.setState(AppCallState.CONNECTING);
      this.callUniqueIdToMetaInfoMap.put(sipCall.getUniqueCallIdentifier(), callMetaInfo);
      sipCallToItem.put(sipCall, callItem);
    }
    // On success the call becomes active and listeners learn of the added item. On failure the
    // call is driven to COMPLETED through the normal transition path, which stamps its end time
    // and notifies listeners.
    Futures.addCallback(sip.makeCall(sipCall, extraMap), new FutureCallback<Void>() {
      @Override
      public void onSuccess(Void result) {
        WiccaLogger.debug(LOG_TAG, "call added success");
        CallManager.this.activeCall = callItem;
        fireCallAdded(sipCall);
      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.debug(LOG_TAG, "call could not be added " + t);
        notifyStateChange(sipCall, AppCallState.COMPLETED);
      }
    });
  }

  /**
   * False for an unknown id.
   */
  public boolean isHangRequested(String uniqueCallId) {
    CallMetaInfo callMetaInfo = callUniqueIdToMetaInfoMap.get(uniqueCallId);
    return callMetaInfo != null && callMetaInfo.getState().equals(AppCallState.HANG_REQUESTED);
  }

  public void sendDtmf(String uniqueCallId, String toDigits, boolean isOtp) {
    sip.sendDtmf(uniqueCallId, toDigits, isOtp);
  }

  public ListenableFuture<Integer> loadSoundFile(String soundFilePath) {
    return sip.loadSoundFile(soundFilePath);
  }

  public void playSound(int soundId) {
    sip.playSound(soundId);
  }

  public void stopSound(int soundId) {
    sip.stopSound(soundId);
  }

  public void hangUpAllCalls() {
    sip.hangUpAllCalls();
  }

  public CallItem getActiveCall() {
    return activeCall;
  }

  /**
   * The id must already be in the meta-info map.
   */
  public void sendRinging(String callId) {
    WiccaLogger.debug(LOG_TAG, "Sending call ringing: " + callId);
    callUniqueIdToMetaInfoMap.get(callId).setState(AppCallState.RINGING);
    sip.sendRinging(callId);
  }

  /**
   * A zero delay just hands the runnable to the app executor to run asynchronously.
   */
  private void scheduleOnApp(Runnable runnable) {
    RingoExecutors.app.schedule(runnable, 0, TimeUnit.MILLISECONDS);
  }

  /**
   * The old state is read before being overwritten, because both the start-time stamp and
   * missed-call detection depend on it. Example: an incoming call still RINGING gets DISCONNECTED,
   * which maps to COMPLETED; the end time is set, isMissed is true, listeners are notified and
   * then a MissedCallEvent is posted. An answered call is already ACTIVE, so it is not reported as
   * missed.
   */
  private void notifyStateChange(SIPCall sipCall, AppCallState state) {
    WiccaLogger.debug(LOG_TAG, "notifying state change for {} to : {}", sipCall, state);
    final long currentTime = System.currentTimeMillis();
    CallMetaInfo callMetaInfo =
            callUniqueIdToMetaInfoMap.get(sipCall.getUniqueCallIdentifier());
    AppCallState oldState = callMetaInfo.getState();
    if (isActiveTransition(state, oldState)) {
      callMetaInfo.setStartTime(currentTime);
    }
    if (isTerminal(state)) {
      WiccaLogger.debug(LOG_TAG, "call terminated: {}", sipCall);
      // The end time is written once; a repeated COMPLETED keeps the first timestamp.
      if (callMetaInfo.getEndTime() == null) {
        callMetaInfo.setEndTime(currentTime);
      } else {
        WiccaLogger.warn(LOG_TAG, "Call already terminated. Not updating end time");
      }
    }
    boolean isMissed = sipCall.isIncomingCall()
            && oldState == AppCallState.RINGING
            && state == AppCallState.COMPLETED;
    callMetaInfo.setState(state);
    notifyListeners(sipCall, state);
    if (isMissed) {
      WiccaLogger.debug(LOG_TAG, "Missed call: " + sipCall);
      eventBus.post(new MissedCallEvent(sipCallToItem.get(sipCall)));
    }
  }

  private boolean isTerminal(AppCallState state) {
    return state.equals(AppCallState.COMPLETED);
  }

  /**
   * CONFIRMED becomes ACTIVE, DISCONNECTED becomes COMPLETED, RINGING stays RINGING, and any other
   * SIP state counts as CONNECTING.
   */
  private AppCallState toAppCallState(CallState status) {
    WiccaLogger.debug(LOG_TAG, "call state: {}", status.name());
    return status.equals(CallState.CONFIRMED) ?
            AppCallState.ACTIVE :
            status.equals(CallState.DISCONNECTED) ?
                    AppCallState.COMPLETED :
                    status.equals(CallState.RINGING) ?
                            AppCallState.RINGING :
                            AppCallState.CONNECTING;
  }

  /**
   * True when a call becomes active coming from no state, connecting or ringing;
   * the start time is set on such a transition.
   */
  private boolean isActiveTransition(AppCallState newState, AppCallState oldState) {
    return newState.equals(AppCallState.ACTIVE)
            && (oldState == null || Arrays.asList(AppCallState.CONNECTING, AppCallState.RINGING).contains(oldState));
  }


  /**
   * Listeners get onCallItemChanged first, then a NewCallAddedEvent is posted on the bus.
   */
  private void fireCallAdded(SIPCall sipCall) {
    Futures.addCallback(resolveCallItem(sipCall), new FutureCallback<CallItem>() {
      @Override
      public void onSuccess(CallItem result) {
        for (ICallStateListener listener : listeners) {
          listener.onCallItemChanged(result);
        }
        eventBus.post(new NewCallAddedEvent(result));
      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.warn(LOG_TAG, "failure: getCallItem in fireCallAdded", t);
      }
    });
  }

  /**
   * A cached item comes back as an already completed future. Otherwise each call starts a new
   * contact lookup, and its result is not stored in the map.
   */
  private ListenableFuture<CallItem> resolveCallItem(SIPCall sipCall) {
    if (this.sipCallToItem.containsKey(sipCall)) {
      return Futures.immediateFuture(this.sipCallToItem.get(sipCall));
    } else {
      return callObjectConverter.toCallItem(sipCall);
    }
  }

  private void notifyListeners(final SIPCall sipCall, final AppCallState appCallState) {
    Futures.addCallback(resolveCallItem(sipCall), new FutureCallback<CallItem>() {
      @Override
      public void onSuccess(CallItem result) {
        WiccaLogger.debug(LOG_TAG, "get call item success {}", result);
        fireListeners(result, appCallState);
        WiccaLogger.debug(LOG_TAG, "notified listeners for call state change : listeners size{} , callstate{}", listeners.size(), appCallState);

      }

      @Override
      public void onFailure(Throwable t) {
        WiccaLogger.warn(LOG_TAG, "get call item failure: ", t);
      }
    });
  }
  
  /**
   * Assigns priority values to two codecs and hands the map to the SIP layer; called only from
   * initialize.
   */
  private void configureCodecs() {
    Map<Codec, Integer> codecPriorities = new HashMap<Codec, Integer>();
    codecPriorities.put(Codec.ILBC, 10);
    codecPriorities.put(Codec.OPUS, 20);
    sip.setCodecPriorities(codecPriorities);
  }

  /**
   * Direct listeners are called before the bus event is posted, with the same item and state.
   */
  private void fireListeners(final CallItem callItem, final AppCallState callState) {
    WiccaLogger.debug(LOG_TAG, "firing listeners inside call manager, call: {}, call state: {}" +
            ", listeners: {}", callItem, callState, listeners);
    for (ICallStateListener listener : listeners) {
      listener.onCallStateChanged(callItem, callState);
    }
    eventBus.post(new CallStateChangedEvent(callItem, callState));
  }

  /**
   * Null when the id has no meta info.
   */
  private SIPCall getSipCall(String uniqueCallId) {
    CallMetaInfo callMetaInfo = callUniqueIdToMetaInfoMap.get(uniqueCallId);
    WiccaLogger.debug(LOG_TAG, "call meta info: {}, uniqueId: {}", callMetaInfo, uniqueCallId);
    return callMetaInfo != null ? callMetaInfo.getSipCall() : null;
  }

  private String getFormattedNumber(CallItem item) {
    return FormatUtils.formatNumber(item.getContactItem().getPhoneNumber());
  }

  /**
   * The hang-up itself runs later on the app executor.
   */
  private void requestHangUp(final CallItem callItem) {
    WiccaLogger.debug(LOG_TAG, "callactivity hang request received: {}, listeners: {}m this: {}",
            callItem, listeners, this);
    RingoExecutors.app.schedule(new Runnable() {
      @Override
      public void run() {
        performHangUp(callItem);
      }
    }, 0, TimeUnit.MILLISECONDS);
  }

  /**
   * The state becomes HANG_REQUESTED under the lock first. A pending incoming lookup then sees it
   * and skips setting activeCall, and hasOngoingCalls stops counting this call. Listeners, the SIP
   * hang-up, clearing activeCall and the bus event with the current time follow in that order.
   */
  private void performHangUp(CallItem callItem) {
    WiccaLogger.debug(LOG_TAG, "callactivity hang request scheduled");
    String uniqueCallId = callItem.getUniqueCallIdentifier();
    synchronized (lock) {
      callUniqueIdToMetaInfoMap.get(uniqueCallId).setState(AppCallState.HANG_REQUESTED);
    }
    fireListeners(callItem, AppCallState.HANG_REQUESTED);
    sip.hangUp(uniqueCallId);
    activeCall = null;
    eventBus.post(new CallHangInitiatedEvent(uniqueCallId, System.currentTimeMillis()));
  }

  /**
   * Posted by fireListeners for each state notification, carrying the same item and state the
   * listeners received.
   */
  public static class CallStateChangedEvent {
    private final CallItem callItem;
    private final AppCallState appCallState;

    public CallStateChangedEvent(CallItem callItem, AppCallState appCallState) {
      this.callItem = callItem;
      this.appCallState = appCallState;
    }

    public CallItem getCallItem() {
      return this.callItem;
    }

    public AppCallState getAppCallState() {
      return this.appCallState;
    }
  }

  /**
   * Posted for incoming calls that go straight from RINGING to COMPLETED.
   */
  public static class MissedCallEvent {
    public final CallItem call;

    public MissedCallEvent(CallItem call) {
      this.call = call;
    }
  }

  /**
   * Posted once makeCall succeeds and the placed call's item is resolved.
   */
  public static class NewCallAddedEvent {
    private final CallItem callItem;

    public NewCallAddedEvent(CallItem callItem) {
      this.callItem = callItem;
    }

    public CallItem getCallItem() {
      return callItem;
    }
  }

  /**
   * Posted at the end of performHangUp; its fields are exposed only through toString.
   */
  public static class CallHangInitiatedEvent {
    private final long timeInMillis;
    private final String callId;

    public CallHangInitiatedEvent(String callId, long timeInMillis) {
      this.callId = callId;
      this.timeInMillis = timeInMillis;
    }

    @Override
    public String toString() {
      return "CallHangInitiatedEvent{" +
              "timeInMillis=" + timeInMillis +
              ", callId='" + callId + '\'' +
              '}';
    }
  }

  /**
   * Posted once an incoming call's CallItem is resolved, after the call is logged.
   */
  public static class NewIncomingCallEvent {
    public final CallItem callItem;

    public NewIncomingCallEvent(CallItem callItem) {
      this.callItem = callItem;
    }
  }
}
