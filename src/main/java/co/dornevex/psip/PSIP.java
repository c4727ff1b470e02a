/*
 * Implements ISIP over pjsua2. Each request becomes a task on the shared SIPScheduler, and the
 * caller gets back a Guava future that the task completes. The constructor loads the native
 * library and sets up logging, the scheduler, and the account and call managers; start then
 * creates and starts the PJEndpoint singleton. Account work goes to SIPAccountManager, per-call
 * work to SIPCallManager, and endpoint-wide work (codecs, hang up all, mute) to the endpoint. The
 * logger, scheduler and endpoint are static fields, so every PSIP instance shares them.
 */
package co.dornevex.psip;

import android.content.Context;
import android.content.pm.PackageManager;

import co.prisalor.utils.app.ReLinker;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.ILoggerFactory;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.Codec;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.SIPCall;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.droid.sipwrapper.SipTransportType;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.psip.manager.SIPAccountManager;
import co.dornevex.psip.manager.SIPCallManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.pjsip.pjsua2.CodecInfoVector;

public class PSIP implements ISIP {

    private static final String LOGTAG = PSIP.class.getSimpleName();
    /**
     * Static, yet assigned in the constructor, so each new PSIP replaces it for all instances.
     */
    private static ILogger logger;

    private final Context context;
    private final SIPAccountManager accountManager;
    private final SIPCallManager callManager;

    /**
     * pjEndpoint stays null until start's task runs initEndpoint, so the tasks that use it (codec
     * priorities, hang up all, mute) need start to have been called first.
     */
    private static SIPScheduler sipScheduler;
    private static PJEndpoint pjEndpoint;

    /**
     * Order matters here. The native pjsua2 library must load before any pjsua2 class is touched,
     * and LogFactoryWrapper must be initialised before getLogger. SIPScheduler.init must run
     * before SIPScheduler.getInstance, which returns null until then. SIPScheduler.init ignores a
     * second executor, so a later PSIP keeps using the first one.
     */
    public PSIP(Context context, ScheduledExecutorService executor, ILoggerFactory iLoggerFactory) {
        ReLinker.loadLibrary(context, "pjsua2");
        LogFactoryWrapper.init(iLoggerFactory);
        logger = LogFactoryWrapper.getLogger(LOGTAG);
        SIPScheduler.init(executor);
        this.context = context;

        sipScheduler = SIPScheduler.getInstance();
        accountManager = SIPAccountManager.getInstance();

        SIPCallManager.init();
        callManager = SIPCallManager.getInstance();
    }

    @Override
    public ListenableFuture<Void> start() {
        // The future completes once the endpoint task finishes, even if the bring-up failed,
        // because PJEndpoint.start logs errors instead of throwing them.
        final SettableFuture<Void> settableFuture = SettableFuture.create();

        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                logger.log(LOG_LEVEL.DEBUG, "Initializing PSIP");
                initEndpoint();
                settableFuture.set(null);
                logger.log(LOG_LEVEL.DEBUG, "Done initializing");
            }
        });

        return settableFuture;

    }

    @Override
    public ListenableFuture<Void> registerWithTransport(final SipAccount sipAccount,
                                                        final SipTransportType transportType) {

        logger.log(LOG_LEVEL.DEBUG, "Adding account: " + sipAccount);


        final SettableFuture<Void> future = SettableFuture.create();
        // The account is added on the scheduler, and the future is set only after addAccount
        // returns.
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                SIPAccountManager.getInstance().addAccount(sipAccount);
                future.set(null);
            }
        });

        return future;
    }

    /**
     * execute on sip scheduler
     * initialize SIP Endpoint
     */
    private void initEndpoint() {

        logger.log(LOG_LEVEL.DEBUG, "Getting Endpoint");
        pjEndpoint = PJEndpoint.getInstance();

        logger.log(LOG_LEVEL.DEBUG, "Initing end point");
        // The user agent is built from the app's version name at the moment start's task runs.
        pjEndpoint.start(buildUserAgent());
    }

    @Override
    public ListenableFuture<Void> setCodecPriorities(final Map<Codec, Integer> codecs) {
        final SettableFuture<Void> settableFuture = SettableFuture.create();

        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every codec the library reports is first set to priority 0, which in PJSIP
                    // disables it, so only codecs named in the map stay usable. For example,
                    // {OPUS=200, PCMU=100} leaves OPUS first, PCMU second and every other codec
                    // disabled.
                    CodecInfoVector codecsInfo = pjEndpoint.codecEnum();

                    for (int i = 0; i < codecsInfo.size(); i++) {
                        String codecId = codecsInfo.get(i).getCodecId();
                        pjEndpoint.codecSetPriority(codecId, (short) 0);
                    }

                    for (Map.Entry<Codec, Integer> entry : codecs.entrySet()) {
                        Integer value = entry.getValue();
                        String codecAbbr;
                        Codec codec = entry.getKey();

                        // Maps the wrapper's Codec enum to the library codec id. ILBC, and any
                        // value without its own case, both map to the ILBC id.
                        switch (codec) {
                            case PCMU:
                                codecAbbr = CODEC.PCMU.getName();
                                break;
                            case PCMA:
                                codecAbbr = CODEC.PCMA.getName();
                                break;
                            case SPEEX_8K:
                                codecAbbr = CODEC.SPEEX_8.getName();
                                break;
                            case SPEEX_16K:
                                codecAbbr = CODEC.SPEEX_16.getName();
                                break;
                            case SPEEX_32K:
                                codecAbbr = CODEC.SPEEX_32.getName();
                                break;
                            case OPUS:
                                codecAbbr = CODEC.OPUS.getName();
                                break;
                            case ILBC:
                            default:
                                codecAbbr = CODEC.ILBC.getName();
                                break;
                        }
                        // The priority is narrowed to short, so values outside -32768..32767 wrap;
                        // for example, 40000 becomes -25536. A null value throws here and fails
                        // the future.
                        pjEndpoint.codecSetPriority(codecAbbr,
                                (short) value.intValue());
                    }

                    settableFuture.set(null);
                } catch (Exception e) {
                    // Any exception from the enumeration or priority calls is logged and reported
                    // through the future.
                    logger.logWithThrowable(LOG_LEVEL.WARN,
                            "FATAL: sip set codec exception.",
                            e);
                    settableFuture.setException(e);
                }
            }
        });

        return settableFuture;
    }

    @Override
    public ListenableFuture<Void> makeCall(final SIPCall sipCall,
                                           final Map<String, String> headerData) {

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                logger.logFormatted(LOG_LEVEL.DEBUG, "call, accountURI : {} remoteUserURI : {}",
                        sipCall.getLocalUserURI(),
                        sipCall.getRemoteUserURI());
                try {
                    // The unique identifier is passed along with the URIs and headers; hangUp,
                    // answerCall and sendDtmf later hand that same kind of identifier to the call
                    // manager.
                    callManager.makeCall(sipCall.getLocalUserURI(),
                            sipCall.getRemoteUserURI(),
                            sipCall.getUniqueCallIdentifier(),
                            headerData);
                    future.set(null);
                } catch (Exception exception) {
                    // Exceptions from the call manager fail the future instead of escaping into
                    // the executor.
                    future.setException(exception);
                }

            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Void> hangUpAllCalls() {

        logger.log(LOG_LEVEL.DEBUG, "hang up all calls");

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    // This goes to the endpoint directly rather than to the call manager, so it
                    // ends every call the library holds.
                    pjEndpoint.hangupAllCalls();
                    future.set(null);
                } catch (Exception exception) {
                    logger.logWithThrowable(LOG_LEVEL.WARN,
                            "FATAL: sip call hang up all, exception.",
                            exception);
                    future.setException(exception);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Void> unregister(final SipAccount sipAccount) {

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                // Mirrors registerWithTransport: the future is set once removeAccount returns.
                SIPAccountManager.getInstance().removeAccount(sipAccount);
                future.set(null);
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Void> hangUp(final String uniqueCallIdentifier) {

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.logFormatted(LOG_LEVEL.DEBUG, "call hang request for call-id : {}",
                            uniqueCallIdentifier);
                    callManager.hangupCall(uniqueCallIdentifier);
                    future.set(null);
                } catch (Exception exception) {
                    logger.logWithThrowable(LOG_LEVEL.WARN,
                            "FATAL: sip call hangup, exception.",
                            exception);
                    future.setException(exception);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Void> answerCall(final String uniqueCallIdentifier) {

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    callManager.answerCall(uniqueCallIdentifier);
                    future.set(null);
                } catch (Exception exception) {
                    logger.logWithThrowable(LOG_LEVEL.WARN,
                            "FATAL: sip call answer, exception.",
                            exception);
                    future.setException(exception);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Void> sendDtmf(final String uniqueCallIdentifier,
                                              final String message,
                                              final boolean playLocally) {

        final SettableFuture<Void> future = SettableFuture.create();
        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    // The digits and the playLocally flag are passed to the call manager
                    // unchanged.
                    callManager.sendDtmf(uniqueCallIdentifier, message, playLocally);
                    future.set(null);
                } catch (Exception exception) {
                    logger.logWithThrowable(LOG_LEVEL.WARN,
                            "FATAL: sip dial dtmf, exception.",
                            exception);
                    future.setException(exception);
                }
            }
        });

        return future;
    }

    @Override
    public ListenableFuture<Integer> loadSoundFile(String soundFilePath) {
        return Futures.immediateFuture(0);
    }

    @Override
    public ListenableFuture<Void> playSound(int soundId) {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Void> stopSound(int soundId) {
        return Futures.immediateFuture(null);
    }

    @Override
    public void sendRinging(String uniqueCallIdentifier) {

    }

    @Override
    public ListenableFuture<Void> setMuted(final boolean outGoingMuted) {
        final SettableFuture<Void> settableFuture = SettableFuture.create();

        runOnScheduler(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the outgoing level is changed; PJEndpoint.setMuted maps true to 0.0 and
                    // false to 1.0.
                    pjEndpoint.setMuted(outGoingMuted);
                    settableFuture.set(null);
                } catch (Exception e) {
                    logger.logWithThrowable(LOG_LEVEL.WARN, "set outgoing mute", e);
                    settableFuture.setException(e);
                }
            }
        });

        return settableFuture;
    }

    /**
     * The remote RTP address is the call manager's RTP endpoint and the remote RTCP address its
     * RTCP endpoint. The call identifier is ignored.
     */
    @Override
    public ListenableFuture<TransportEndpointAddress> getRemoteRtpAddress(String uniqueCallIdentifier) {
        // Unlike the other methods, this reads callManager at once on the caller's thread and
        // returns a future that is already complete.
        return Futures.immediateFuture(callManager.getRtpEndPoint());
    }

    @Override
    public ListenableFuture<TransportEndpointAddress> getRemoteRtcpAddress(String uniqueCallIdentifier) {
        // Same as the RTP case: the value is read immediately on the calling thread.
        return Futures.immediateFuture(callManager.getRtcpEndPoint());
    }

    /**
     * Uses the static sipScheduler set by the constructor. The task's outcome reaches the caller
     * only through the future that the task itself completes.
     */
    private static void runOnScheduler(Runnable runnable) {
        sipScheduler.submit(runnable);
    }

    private String buildUserAgent() {
        String versionName = "0.0.0.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Nothing to be done
        }
        return ("Voxline-Android-PJSIP/" + versionName);
    }
}
