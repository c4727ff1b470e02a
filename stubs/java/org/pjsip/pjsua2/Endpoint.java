// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// The process-wide endpoint. It keeps the library state, the accounts, the calls, the sound device
// and the codecs as plain objects; no SIP or RTP goes on the wire. What the far end does (the
// registrar's answer, the callee ringing and answering, a caller's INVITE and CANCEL) reaches the
// callbacks on the engine's worker thread, as in the native engine; what the application does itself
// (placing, answering or ending a call) calls back on the calling thread.
package org.pjsip.pjsua2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Endpoint {
    /** Each RTP packet carries PTIME_MS of audio; an RTCP report goes out every RTCP_INTERVAL_MS. */
    static final long PTIME_MS = 20;
    static final long RTCP_INTERVAL_MS = 1000;

    private static final Object[][] CODECS = {{"speex/16000/1", 27800}, {"speex/8000/1", 15000},
            {"speex/32000/1", 34200}, {"iLBC/8000/1", 15200}, {"GSM/8000/1", 13200}, {"PCMU/8000/1", 64000},
            {"PCMA/8000/1", 64000}, {"opus/16000/1", 24000}};

    static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pjsua-worker");
        thread.setDaemon(true);
        return thread;
    });
    static final List<Account> accounts = new CopyOnWriteArrayList<>();
    static final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    static final AtomicInteger nextCallId = new AtomicInteger();
    static final AtomicInteger nextMediaPort = new AtomicInteger(4000);
    private static Endpoint instance;

    private final AudDevManager audDevManager = new AudDevManager();
    private final CodecInfoVector codecs = new CodecInfoVector();
    private EpConfig config;
    private boolean started;
    private int transportCount;

    public Endpoint() {
        instance = this;
    }

    public void libCreate() {
    }

    public synchronized void libInit(EpConfig config) {
        this.config = config;
        codecs.clear();
        for (int i = 0; i < CODECS.length; i++) {
            codecs.add(new CodecInfo((String) CODECS[i][0], (Integer) CODECS[i][1], (short) (128 - i)));
        }
        log(4, "pjsua version 2 for " + config.getUaConfig().getUserAgent() + " initialized");
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
        checkInit();
        log(4, "SIP " + type + " transport created on port " + config.getPort());
        return transportCount++;
    }

    public void libStart() {
        checkInit();
        started = true;
    }

    public void hangupAllCalls() {
        for (Call call : calls.values()) {
            try {
                call.hangup(new CallOpParam());
            } catch (IllegalStateException alreadyDisconnected) {
                // ended meanwhile
            }
        }
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    public synchronized CodecInfoVector codecEnum() {
        checkInit();
        CodecInfoVector copy = new CodecInfoVector();
        copy.addAll(codecs);
        return copy;
    }

    /** Sets the priority of every codec whose id starts with codecId, ignoring case. */
    public synchronized void codecSetPriority(String codecId, short priority) {
        checkInit();
        boolean found = false;
        for (CodecInfo codec : codecs) {
            if (codec.getCodecId().toLowerCase().startsWith(codecId.toLowerCase())) {
                codec.setPriority(priority);
                found = true;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("codec not found: " + codecId);
        }
    }

    /**
     * The caller fromUri sends an INVITE to the account registered as toUri: the account's
     * onIncomingCall follows on the worker thread. Returns the new call's SIP Call-ID, or null when
     * no account is registered under toUri.
     */
    public static String ringIncomingCall(String toUri, String fromUri) {
        for (Account account : accounts) {
            if (account.isRegistered() && account.config.getIdUri().equals(toUri)) {
                final Call call = new Call(account);
                final int callId = call.receive(fromUri);
                worker.execute(() -> account.onIncomingCall(new OnIncomingCallParam(callId)));
                return call.getInfo().getCallIdString();
            }
        }
        return null;
    }

    /**
     * The caller of the incoming call with that SIP Call-ID hangs up before it is answered: the call
     * ends (487) on the worker thread. Returns false when no such call is waiting to be answered.
     */
    public static boolean hangUpIncomingCall(String callIdString) {
        for (Call call : calls.values()) {
            if (call.isUnanswered(callIdString)) {
                worker.execute(call::cancel);
                return true;
            }
        }
        return false;
    }

    /** The enabled codec of the highest priority, or null when every codec is disabled. */
    static synchronized CodecInfo negotiatedCodec() {
        CodecInfo best = null;
        for (CodecInfo codec : instance.codecs) {
            if (codec.getPriority() > 0 && (best == null || codec.getPriority() > best.getPriority())) {
                best = codec;
            }
        }
        return best;
    }

    static void checkInit() {
        if (instance == null || instance.config == null) {
            throw new IllegalStateException("pjsua not initialized");
        }
    }

    static void checkStarted() {
        checkInit();
        if (!instance.started) {
            throw new IllegalStateException("pjsua not started");
        }
    }

    /** Hands a line to the log writer when level is within the configured level. */
    static void log(int level, String message) {
        LogConfig logConfig = instance.config.getLogConfig();
        if (logConfig.getWriter() != null && level <= logConfig.getLevel()) {
            boolean newline = (logConfig.getDecor() & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0;
            logConfig.getWriter().write(new LogEntry(level, newline ? message + "\n" : message));
        }
    }
}
