/*
 * Wraps a pjsua2 call so that its state, media and statistics reach the rest of the app. The pjsua
 * callbacks onCallState and onCallMediaState read a CallInfo and turn it into a SIPCall with a
 * mapped CallState or a remote RTP address. They post that through the shared PublishResults, and
 * media wiring runs later on the SIPScheduler. Each CallInfo from getInfo is released with delete
 * once it has been read. playDtmfInBand blocks its caller while a ToneGenerator sends digits into
 * the call's audio, and the tone timing lives in static fields shared by every call.
 */
package co.dornevex.psip;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.CallState;
import co.dornevex.droid.sipwrapper.SIPCall;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.psip.manager.SIPCallManager;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaPlayer;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.StreamStat;
import org.pjsip.pjsua2.ToneDesc;
import org.pjsip.pjsua2.ToneDescVector;
import org.pjsip.pjsua2.ToneDigit;
import org.pjsip.pjsua2.ToneDigitMapDigit;
import org.pjsip.pjsua2.ToneDigitMapVector;
import org.pjsip.pjsua2.ToneDigitVector;
import org.pjsip.pjsua2.ToneGenerator;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class PJCall extends Call {

  private static final String LOGTAG = PJCall.class.getName();

  private static final ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

  private static final PublishResults publishResults = PublishResults.getInstance();

  private static final String SIP = "sip:";
  private static final String AT = "@";

  private final String remoteUserURI;
  private String userURI;
  private final String uniqueId;

  private AudioMediaPlayer player;

  /**
   * Tone on and off times in milliseconds, plus the tone volume. They are static, so they apply to
   * every call, and playDtmfInBand's final wait depends on the sum of the two times.
   */
  private static short msecOn = 1000;

  private static short msecOff = 1000;

  private static short volume = 0;

  /**
   * For calls this side places: the local URI comes from the account, and the caller supplies the
   * remote URI and the unique id.
   */
  public PJCall(PJAccount acc, String remoteUserURI, String uniqueId) {

    super(acc);
    this.userURI = acc.getAccountId();
    this.remoteUserURI = remoteUserURI;
    this.uniqueId = uniqueId;

  }

  public void setUserURI(String userURI) {

    this.userURI = userURI;

  }

  public String getUserURI() {

    return this.userURI;

  }

  /**
   * For calls pjsua already holds, such as incoming ones: the remote URI and the unique id are
   * read from pjsua here. userURI stays null until setUserURI runs.
   */
  public PJCall(Account acc, int call_id) {

    super(acc, call_id);

    logger.log(LOG_LEVEL.DEBUG, "PJCall() called with: acc = [" + acc + "], call_id = [" + call_id + "]");

    this.remoteUserURI = fetchRemoteUri();

    this.uniqueId = fetchCallId();

  }

  /**
   * Returns the SIP Call-ID string, or null if reading the call info fails; the failure is only
   * logged.
   */
  private String fetchCallId() {

    String callId = null;
    try {

      CallInfo callInfo = getInfo();
      callId = callInfo.getCallIdString();
      callInfo.delete();

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.WARN, "get callId failed", e);

    }

    return callId;

  }

  private String fetchRemoteUri() {

    String remoteUri = null;
    try {
      CallInfo callInfo = getInfo();

      final String sipUri = callInfo.getRemoteUri();

      remoteUri = extractSipUri(sipUri);

      callInfo.delete();
    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.WARN, "Getting URI From Info", e);

    }

    return remoteUri;

  }

  /**
   * Strips a display name from a remote URI. For "Name" <sip:100@host> the slice runs from sip: up
   * to > and gives sip:100@host. Without sip: the slice starts after <, so <tel:123> gives
   * tel:123. Text without > is returned unchanged.
   */
  private String extractSipUri(String sipUriWithName) {

    String sipUri = sipUriWithName;
    if (sipUriWithName.contains(">")) {

      int startIndex = sipUriWithName.indexOf(SIP);
      int endIndex = sipUriWithName.indexOf(">");
      if (startIndex < 0) {
        startIndex = sipUriWithName.indexOf("<") + 1;
      }

      sipUri = sipUriWithName.substring(startIndex, endIndex);

    }

    return sipUri;

  }

  public String getUniqueId() {

    return uniqueId;

  }

  public String getRemoteUserURI() {

    return remoteUserURI;

  }

  @Override
  public void onCallMediaState(OnCallMediaStateParam prm) {

    final CallInfo finalCallInfo;
    try {
      // The CallInfo is read on the callback thread and handed to the scheduled task, which owns
      // it and deletes it in its finally block. If getInfo throws, nothing is scheduled.
      finalCallInfo = getInfo();
      SIPScheduler.getInstance().submit(new Runnable() {

        @Override
        public void run() {
          try {

            reportMediaState("on call media state");

            CallMediaInfoVector mediaVector = finalCallInfo.getMedia();
            for (int i = 0; i < mediaVector.size(); i++) {
              CallMediaInfo callMediaInfo = mediaVector.get(i);

              logger.log(LOG_LEVEL.DEBUG, " media type: " + callMediaInfo.getType() +
                " status: " + callMediaInfo.getStatus());

              // Only audio media that is active or on remote hold gets connected; other media
              // types and states are logged and skipped.
              if (callMediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                (callMediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
                  || callMediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                Media m = getMedia(i);
                AudioMedia am = AudioMedia.typecastFromMedia(m);

                AudDevManager audDevManager = PJEndpoint.getInstance().audDevManager();

                // This will connect the sound device/mic to the call audio media
                audDevManager.getCaptureDevMedia().startTransmit(am);

                // And this will connect the call audio media to the sound device/speaker
                am.startTransmit(audDevManager.getPlaybackDevMedia());
              }
            }
          } catch (Exception e) {

            logger.logWithThrowable(LOG_LEVEL.WARN, " on media call state", e);

          } finally {
            if (finalCallInfo != null) {
              finalCallInfo.delete();
            }
          }

        }

      });

    } catch (Exception e) {
      logger.logWithThrowable(LOG_LEVEL.WARN, "Could not retrieve call info on call media state", e);
    }

  }

  /**
   * Returns one StreamStat per media entry of the call, in media order. If anything throws, the
   * list holds only the entries read before the failure.
   */
  public List<StreamStat> getStreamStats() {

    List<StreamStat> resp = new ArrayList<>();

    CallInfo callInfo = null;
    try {

      callInfo = getInfo();

      CallMediaInfoVector mediaVector = callInfo.getMedia();

      for (int i = 0; i < mediaVector.size(); i++) {

        CallMediaInfo callMediaInfo = mediaVector.get(i);

        StreamStat streamStat = getStreamStat(callMediaInfo.getIndex());

        resp.add(streamStat);

      }

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.DEBUG, " get call stream stat", e);

    } finally {

      if (callInfo != null) {

        callInfo.delete();

      }

    }

    return resp;

  }


  /**
   * Collects StreamInfo objects the same way getStreamStats collects stats, so a failure part way
   * through also yields a partial list.
   */
  public List<StreamInfo> getStreamInfos() {

    List<StreamInfo> streamInfo = new ArrayList<>();

    CallInfo callInfo = null;
    try {

      callInfo = getInfo();
      CallMediaInfoVector mediaVector = callInfo.getMedia();

      for (int i = 0; i < mediaVector.size(); i++) {

        CallMediaInfo callMediaInfo = mediaVector.get(i);

        StreamInfo stat = getStreamInfo(callMediaInfo.getIndex());

        streamInfo.add(stat);

      }

      callInfo.delete();

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.WARN, "get call stream info", e);

    } finally {

      if (callInfo != null) {

        callInfo.delete();

      }

    }

    return streamInfo;

  }

  @Override
  public void onCallState(OnCallStateParam prm) {

    try {

      CallInfo callInfo = getInfo();
      pjsip_inv_state pjState = callInfo.getState();

      logger.log(LOG_LEVEL.DEBUG, "Call state changed to: " + pjState);

      // When the call ends, the full call dump is logged before the final state is reported.
      if (pjState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {

        final String dumpString = dump(true, "");
        logger.log(LOG_LEVEL.DEBUG, dumpString);

      }

      reportCallState(callInfo);

      callInfo.delete();

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.WARN, "on call state", e);

    }

  }

  private void reportCallState(CallInfo callInfo) {

    final SIPCall sipCall = buildSipCall(callInfo);
    if (null != sipCall) {

      sipCall.setIncomingCall(SIPCallManager.getInstance().isIncomingCall(this));
      sipCall.setCallState(mapCallState(callInfo));
      publishResults.postCallStateChange(sipCall);

    }

  }

  /**
   * Checks in this order: DISCONNECTED, then CONFIRMED, then RINGING when the last status is 180,
   * otherwise CONNECTING. For example, an early call whose last code is 183 maps to CONNECTING. If
   * reading the last status code throws IllegalArgumentException, the result is CONNECTING
   * whatever the invite state.
   */
  private CallState mapCallState(CallInfo callInfo) {

    pjsip_inv_state pjState = callInfo.getState();
    pjsip_status_code lastStatusCode;
    try {
      lastStatusCode = callInfo.getLastStatusCode();
    } catch (IllegalArgumentException e) {
      return CallState.CONNECTING;
    }
    return pjState.equals(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) ? CallState.DISCONNECTED :
      pjState.equals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) ? CallState.CONFIRMED :
        lastStatusCode.equals(pjsip_status_code.PJSIP_SC_RINGING) ? CallState.RINGING :
          CallState.CONNECTING;


  }

  /**
   * The local URI comes from the current CallInfo, not from the userURI field.
   */
  private SIPCall buildSipCall(CallInfo callInfo) {

    String localUserUri = callInfo.getLocalUri();
    return new SIPCall(localUserUri, getRemoteUserURI(), uniqueId);

  }

  /**
   * Blocks the calling thread for the whole sequence. The generator gets tones for the digit
   * string and is connected to each active or remote-hold audio media. A looping tone set and then
   * a looping digit sequence each play for 50 ms before being stopped, and finally the digits play
   * once. Any exception is logged at DEBUG, and the generator is deleted afterwards either way.
   */
  public void playDtmfInBand(String dtmf) {

    ToneGenerator toneGen = new ToneGenerator();

    try {

      toneGen.createToneGenerator();

      ToneDigitMapVector toneDigitMapVector = toneGen.getDigitMap();
      ToneDescVector toneDescs = buildToneDescs(toneDigitMapVector, dtmf);
      ToneDigitVector toneDigits = buildToneDigits(dtmf);

      toneGen.play(toneDescs, true);

      CallInfo callInfo = getInfo();
      CallMediaInfoVector mediaVector = callInfo.getMedia();

      for (int i = 0; i < mediaVector.size(); i++) {

        CallMediaInfo callMediaInfo = mediaVector.get(i);

        if (callMediaInfo.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
          (callMediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE
            || callMediaInfo.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {

          toneGen.startTransmit(AudioMedia.typecastFromMedia(getMedia(i)));

        }

      }

      callInfo.delete();

      Thread.sleep(50);

      toneGen.stop();

      toneGen.playDigits(toneDigits, true);

      Thread.sleep(50);

      // Writes back the digit map that was read at the start before the final play.
      toneGen.setDigitMap(toneDigitMapVector);

      toneGen.stop();

      toneGen.playDigits(toneDigits, false);

      // Waits for every digit's on and off time; with the defaults "12" gives 2 × (1000 + 1000) =
      // 4000 ms.
      Thread.sleep((long) dtmf.length() * (msecOn + msecOff));

      toneGen.stop();

      Thread.sleep(50);

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.DEBUG, "dial dtmf in band", e);
    }

    toneGen.delete();

  }

  /**
   * Builds one ToneDesc per character, using that digit's two frequencies from the generator's
   * map. A character missing from the map makes findToneDigit return null and the getFreq1 call
   * throw, so playDtmfInBand logs the error before anything plays.
   */
  private ToneDescVector buildToneDescs(ToneDigitMapVector toneDigitMapVector, String dtmf) {

    ToneDescVector resp = new ToneDescVector();
    int dtmfLength = dtmf.length();
    for (int i = 0; i < dtmfLength; i++) {
      ToneDesc toneDesc = new ToneDesc();
      toneDesc.setOn_msec(msecOn);
      toneDesc.setOff_msec(msecOff);
      toneDesc.setVolume(volume);

      ToneDigitMapDigit digit = findToneDigit(toneDigitMapVector, dtmf.charAt(i));

      toneDesc.setFreq1((short)digit.getFreq1());
      toneDesc.setFreq2((short)digit.getFreq2());

      resp.add(toneDesc);

    }
    return resp;

  }

  /**
   * Linear search that compares each map entry's digit string with the character; the first match
   * wins, and null means not found.
   */
  private ToneDigitMapDigit findToneDigit(ToneDigitMapVector mapVector, char digitChar) {

    ToneDigitMapDigit resp = null;

    for (int i = 0, size = (int)mapVector.size(); i < size; i++) {

      ToneDigitMapDigit toneDigitMapDigit = mapVector.get(i);
      if (toneDigitMapDigit.getDigit().equals(String.valueOf(digitChar))) {

        resp = toneDigitMapDigit;

        logger.log(LOG_LEVEL.DEBUG, "tone map, digit found: " + resp.getDigit() + " freq1: " + resp.getFreq1() +
          " freq 2 : " + resp.getFreq2());

        break;
      }

    }

    if (resp == null) {

      logger.log(LOG_LEVEL.WARN, "DTMF value not found in map: " + digitChar);

    }

    return resp;

  }

  /**
   * Builds one ToneDigit per character, in order, with the shared on, off and volume settings;
   * unlike buildToneDescs it needs no map lookup.
   */
  private ToneDigitVector buildToneDigits(String dtmf) {

    ToneDigitVector resp = new ToneDigitVector();

    for (int i = 0, size = dtmf.length(); i < size; i++) {
      ToneDigit toneDigit = new ToneDigit();
      toneDigit.setDigit(dtmf.charAt(i));
      toneDigit.setOn_msec(msecOn);
      toneDigit.setOff_msec(msecOff);
      toneDigit.setVolume(volume);

      resp.add(toneDigit);

    }

    return resp;

  }

  /**
   * Posts the call together with its parsed remote RTP address. The address is null if no stream
   * has one or if it lacks a numeric port. Errors are logged under the given place label.
   */
  private void reportMediaState(String place) {

    logger.log(LOG_LEVEL.DEBUG, place);

    try {

      String remoteRtpAddress = getRemoteRtpAddress();
      CallInfo callInfo = getInfo();
      SIPCall sipCall = buildSipCall(callInfo);
      callInfo.delete();

      final TransportEndpointAddress transportEndpointAddress = CallAddressCalculator.parseAddress(remoteRtpAddress);
      publishResults.postRemoteRtpAddress(sipCall, transportEndpointAddress);

    } catch (Exception e) {

      logger.logWithThrowable(LOG_LEVEL.WARN, place, e);

    }

  }

  /**
   * Returns the first non-empty remote RTP address across the call's media, or null if there is
   * none, and deletes the CallInfo on both paths. Exceptions from getInfo or getStreamInfo are not
   * caught here.
   */
  public String getRemoteRtpAddress() {

    CallInfo info = getInfo();
    CallMediaInfoVector mediaVector = info.getMedia();

    for (int i = 0; i < mediaVector.size(); i++) {

      StreamInfo streamInfo = getStreamInfo(mediaVector.get(i).getIndex());

      final String remoteRtpAddress = streamInfo.getRemoteRtpAddress();
      logger.logFormatted(LOG_LEVEL.DEBUG, "get stream info, rtp address: {}", remoteRtpAddress);

      if (remoteRtpAddress != null && !remoteRtpAddress.equals("")) {

        info.delete();
        return remoteRtpAddress;

      }

    }

    info.delete();
    return null;

  }

}
