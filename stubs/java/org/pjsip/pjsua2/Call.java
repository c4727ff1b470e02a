// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// A call. makeCall goes CALLING at once; the far end then rings (EARLY, 180) and answers (200): the
// call is CONFIRMED with its audio active, on the worker thread. answer and hangup act at once; a
// caller who hangs up first ends an unanswered incoming call (487). The stream's counters grow with
// the time the audio has been up (one packet per PTIME_MS each way, sized by the codec's bitrate,
// none lost on this path), and the RTCP report time moves on every RTCP_INTERVAL_MS. DTMF sent out
// of band or in band through a tone generator is kept.
package org.pjsip.pjsua2;

import java.util.UUID;

public class Call {
    private final Account account;
    private int id = -1;
    private String callIdString;
    private String localUri;
    private String remoteUri;
    private boolean incoming;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsip_status_code lastStatusCode;
    private CodecInfo codec;
    private String remoteMediaAddress;
    private int remoteRtpPort;
    private long mediaStart;
    private AudioMedia audio;
    private final StringBuilder sentDtmf = new StringBuilder();

    public Call(Account acc) {
        this.account = acc;
    }

    /** Binds to the engine's call of that id, such as the one that onIncomingCall names. */
    public Call(Account acc, int callId) {
        this(acc);
        Call pending = Endpoint.calls.get(callId);
        if (pending != null) {
            id = callId;
            callIdString = pending.callIdString;
            localUri = pending.localUri;
            remoteUri = pending.remoteUri;
            incoming = pending.incoming;
            state = pending.state;
            Endpoint.calls.put(callId, this);
        }
    }

    synchronized int receive(String fromUri) {
        Endpoint.checkStarted();
        open(account.config.getIdUri(), fromUri);
        incoming = true;
        state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        return id;
    }

    private void open(String local, String remote) {
        id = Endpoint.nextCallId.getAndIncrement();
        callIdString = UUID.randomUUID().toString();
        localUri = local;
        remoteUri = remote;
        Endpoint.calls.put(id, this);
    }

    public synchronized CallInfo getInfo() {
        checkExists();
        CallMediaInfoVector media = new CallMediaInfoVector();
        if (audio != null) {
            media.add(new CallMediaInfo(0, pjmedia_type.PJMEDIA_TYPE_AUDIO,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
        return new CallInfo(callIdString, localUri, remoteUri, state, lastStatusCode, media);
    }

    public synchronized Media getMedia(long medIdx) {
        return medIdx == 0 ? audio : null;
    }

    public synchronized StreamInfo getStreamInfo(long medIdx) {
        checkMedia(medIdx);
        String[] codecParts = codec.getCodecId().split("/");
        return new StreamInfo(remoteMediaAddress + ":" + remoteRtpPort, remoteMediaAddress + ":" + (remoteRtpPort + 1),
                codecParts[0], Long.parseLong(codecParts[1]));
    }

    public synchronized StreamStat getStreamStat(long medIdx) {
        checkMedia(medIdx);
        long elapsed = System.currentTimeMillis() - mediaStart;
        long packets = elapsed / Endpoint.PTIME_MS;
        long bytes = packets * codec.getBitrate() * Endpoint.PTIME_MS / 8000;
        long reports = elapsed / Endpoint.RTCP_INTERVAL_MS;
        TimeVal update = reports == 0 ? new TimeVal() : new TimeVal(mediaStart + reports * Endpoint.RTCP_INTERVAL_MS);
        MathStat none = new MathStat(0);
        return new StreamStat(new RtcpStat(new RtcpStreamStat(update, packets, bytes, 0, none),
                new RtcpStreamStat(update, packets, bytes, 0, none), none));
    }

    public synchronized String dump(boolean withMedia, String indent) {
        String dump = indent + "Call " + id + " " + (incoming ? "from " : "to ") + remoteUri + ": " + state
                + (lastStatusCode == null ? "" : " [" + lastStatusCode.swigValue() + "]");
        if (withMedia && audio != null) {
            StreamStat stat = getStreamStat(0);
            dump += "\n" + indent + "  #0 audio " + codec.getCodecId() + ", " + stat.getRtcp().getTxStat().getPkt()
                    + " packets sent, " + stat.getRtcp().getRxStat().getPkt() + " received";
        }
        return dump;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        synchronized (this) {
            if (id != -1) {
                throw new IllegalStateException("call already made");
            }
            Endpoint.checkStarted();
            account.checkCreated();
            if (dstUri == null || !dstUri.startsWith("sip:")) {
                throw new IllegalArgumentException("not a SIP URI: " + dstUri);
            }
            open(account.config.getIdUri(), dstUri);
            state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        }
        reportState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, false);
        Endpoint.worker.execute(() -> {
            progress(pjsip_status_code.PJSIP_SC_RINGING);
            progress(pjsip_status_code.PJSIP_SC_OK);
        });
    }

    public void answer(CallOpParam prm) {
        synchronized (this) {
            checkExists();
            if (!incoming || state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                    || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                throw new IllegalStateException("call " + id + " cannot be answered");
            }
        }
        progress(prm.getStatusCode());
    }

    public void hangup(CallOpParam prm) {
        synchronized (this) {
            checkExists();
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                throw new IllegalStateException("call " + id + " already disconnected");
            }
            if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                lastStatusCode = prm.getStatusCode();
            }
            audio = null;
            state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
        reportState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, false);
    }

    synchronized boolean isUnanswered(String callIdString) {
        return incoming && callIdString.equals(this.callIdString) && state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    /** The caller's CANCEL: the call ends unanswered, 487 Request Terminated. */
    void cancel() {
        synchronized (this) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            lastStatusCode = pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
            state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
        reportState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, false);
    }

    /** Out-of-band (RFC 2833) DTMF on the call's audio. */
    public void dialDtmf(String digits) {
        synchronized (this) {
            if (audio == null) {
                throw new IllegalStateException("call " + id + " has no active audio");
            }
        }
        for (char digit : digits.toCharArray()) {
            if ("0123456789*#ABCD".indexOf(Character.toUpperCase(digit)) < 0) {
                throw new IllegalArgumentException("not a DTMF digit: " + digit);
            }
            receiveDtmf(digit);
        }
    }

    synchronized void receiveDtmf(char digit) {
        if (audio != null) {
            sentDtmf.append(digit);
        }
    }

    /** The DTMF digits this call has sent so far, out of band or in band. */
    public synchronized String getSentDtmf() {
        return sentDtmf.toString();
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    /**
     * A response to the INVITE: 1xx rings (EARLY); 200 brings the audio up with the best enabled
     * codec (CONFIRMED, or 488 when none is enabled); any other code ends the call.
     */
    private void progress(pjsip_status_code code) {
        boolean mediaUp;
        pjsip_inv_state newState;
        synchronized (this) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            codec = code == pjsip_status_code.PJSIP_SC_OK ? Endpoint.negotiatedCodec() : null;
            mediaUp = codec != null;
            lastStatusCode = code == pjsip_status_code.PJSIP_SC_OK && !mediaUp
                    ? pjsip_status_code.PJSIP_SC_NOT_ACCEPTABLE_HERE : code;
            state = code.swigValue() < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                    : mediaUp ? pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            if (mediaUp) {
                audio = new AudioMedia(this);
                mediaStart = System.currentTimeMillis();
                remoteMediaAddress = hostOf(account.config.getSipConfig().getProxies().isEmpty()
                        ? remoteUri : account.config.getSipConfig().getProxies().get(0));
                remoteRtpPort = Endpoint.nextMediaPort.getAndAdd(2);
            }
            newState = state;
        }
        reportState(newState, mediaUp);
    }

    private void reportState(pjsip_inv_state newState, boolean mediaUp) {
        Endpoint.log(4, "Call " + id + " state changed to " + newState);
        if (mediaUp) {
            onCallMediaState(new OnCallMediaStateParam());
        }
        onCallState(new OnCallStateParam());
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            Endpoint.calls.remove(id);
        }
    }

    private static String hostOf(String uri) {
        String rest = uri.replaceFirst("^.*?sips?:", "");
        rest = rest.substring(rest.indexOf('@') + 1);
        return rest.split("[:;>]")[0];
    }

    private void checkExists() {
        if (id == -1) {
            throw new IllegalStateException("invalid call id");
        }
    }

    private void checkMedia(long medIdx) {
        if (audio == null || medIdx != 0) {
            throw new IllegalStateException("call " + id + " has no active media " + medIdx);
        }
    }
}
