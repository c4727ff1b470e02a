/*
 * Turns call statistics into analytics reports in response to EventBus events, once
 * registerForEvents has subscribed this instance. Each per-stream stat event becomes a detailed
 * report tagged with the network type and a CPU sample. When a call reaches COMPLETED, its
 * accumulated stat is taken from the StatAccumulator and the accumulator is cleared. A summary
 * report is then built asynchronously from a CPU sample, the call's duration in whole seconds, and
 * the remote RTP/RTCP addresses plus the configured proxy endpoint. Failed CPU lookups fall back
 * to 0.0 and failed address lookups to null, so the report is still sent.
 */
package co.prisalor.app.activecall.stat;

import android.content.Context;

import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.network.IPHelper;
import co.dornevex.droid.sipwrapper.CallAddresses;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.droid.sipwrapper.stat.CallStat;
import co.dornevex.droid.sipwrapper.stat.CallStreamStatEvent;
import co.dornevex.droid.sipwrapper.stat.DetailedStat;
import co.dornevex.droid.sipwrapper.stat.StatAccumulator;
import co.dornevex.droid.sipwrapper.stat.SummaryStat;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import de.greenrobot.event.EventBus;

public class CallStatManager {
    private static final String LOG_TAG = CallStatManager.class.getSimpleName();
    private static final long ONE_SECOND_IN_MS = 1000;
    private final Context context;
    private MedusaCallStatReporter reporter;
    private StatAccumulator statAccumulator;
    private EventBus eventBus;
    private DeviceMetrics deviceMetrics;
    private final CallManager callManager;
    private final ISIP sip;
    /**
     * Reported as the proxy endpoint in every summary stat's CallAddresses; it is fixed at
     * construction, not looked up per call.
     */
    private String proxyIp;
    private int proxyPort;

    public CallStatManager(Context context, MedusaCallStatReporter reporter,
                           StatAccumulator statAccumulator, DeviceMetrics deviceMetrics,
                           CallManager callManager, ISIP sip, String proxyIp, int proxyPort) {
        this.context = context;
        this.reporter = reporter;
        this.statAccumulator = statAccumulator;
        // This is the process-wide default bus, but nothing is delivered to this instance until
        // registerForEvents subscribes it.
        this.eventBus = EventBus.getDefault();
        this.deviceMetrics = deviceMetrics;
        this.callManager = callManager;
        this.sip = sip;
        this.proxyIp = proxyIp;
        this.proxyPort = proxyPort;
    }

    /**
     * Call this once after construction; EventBus dispatches by the parameter type of the public
     * onEvent methods, so each overload below receives one event type.
     */
    public void registerForEvents() {
        eventBus.register(this);
    }

    /**
     * Handles one stream-statistics sample. The network type is read at event time, while the CPU
     * figure arrives later from a background top run; either way one DetailedStat is reported.
     */
    public void onEvent(final CallStreamStatEvent event) {
        final String networkType = IPHelper.getNetworkType(context).toString();
        final CallStat stat = event.getCallStat();

        Futures.addCallback(deviceMetrics.getCpuUsage(0), new FutureCallback<Double>() {
            @Override
            public void onSuccess(Double cpuUsage) {
                // A null sample is treated like a failed one, so the report still goes out with
                // 0.0 CPU.
                if (cpuUsage == null) cpuUsage = 0.0;
                DetailedStat stat2 = new DetailedStat(stat, networkType, cpuUsage);
                reporter.reportDetailedStat(stat2);
            }

            @Override
            public void onFailure(Throwable t) {
                DetailedStat stat2 = new DetailedStat(stat, networkType, 0.0);
                reporter.reportDetailedStat(stat2);
            }
        });
    }

    /**
     * Only the COMPLETED state triggers work; every other state change is ignored.
     */
    public void onEvent(CallManager.CallStateChangedEvent event) {
        AppCallState state = event.getAppCallState();

        if (AppCallState.COMPLETED.equals(state)) {
            WiccaLogger.debug(LOG_TAG, "call state completed received. Preparing summary stat");

            try {
                final String uniqueIdentifier = event.getCallItem().getUniqueCallIdentifier();

                // A missing start time means the call never began, so no summary is sent and the
                // accumulator is left untouched.
                Long startTime = callManager.getStartTime(uniqueIdentifier);
                if (startTime == null) {
                    WiccaLogger.debug(LOG_TAG, "call not started. Summary stat aborted");
                    return;
                }

                Long endTime = callManager.getEndTime(uniqueIdentifier);
                WiccaLogger.debug(LOG_TAG, "start time/end time for {} is {}/{}", uniqueIdentifier, startTime, endTime);

                // Both Longs are unboxed here, so a null end time throws and is logged by the
                // catch below. Integer division truncates to whole seconds: 125,400 ms elapsed
                // gives 125.
                final long elapsedInterval = (endTime - startTime) / ONE_SECOND_IN_MS;

                // The network type is captured at completion time, not when the report is finally
                // sent.
                final String networkType = IPHelper.getNetworkType(context).toString();

                // A null result means no statistics were gathered during the call, and the summary
                // is skipped.
                final CallStat stat = statAccumulator.createCallStat();
                if (stat == null) {
                    WiccaLogger.debug(LOG_TAG, "summary stat not available. Aborting summary stat. Call Duration {}", elapsedInterval);
                    return;
                }

                // The accumulator is cleared only after a stat was taken, so the next call starts
                // empty while this snapshot is carried into the async callbacks below.
                statAccumulator.reset();

                // catchingAsync turns any CPU failure into 0.0, so onSuccess is the normal path
                // even when top fails; onFailure covers only a failure of that fallback itself.
                Futures.addCallback(
                        Futures.catchingAsync(deviceMetrics.getCpuUsage(0), Throwable.class, CallStatManager::zeroCpuFallback),
                        new FutureCallback<Double>() {
                            @Override
                            public void onSuccess(Double cpuUsage) {
                                if (cpuUsage == null) cpuUsage = 0.0;
                                final Double finalCpuUsage = cpuUsage;
                                sendSummaryStat(finalCpuUsage, stat, networkType, elapsedInterval, uniqueIdentifier);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                sendSummaryStat(0.0, stat, networkType, elapsedInterval, uniqueIdentifier);
                            }
                        }
                );
            } catch (Exception e) {
                // Any exception while preparing the summary is only logged, and no summary is sent
                // for that call.
                WiccaLogger.warn(LOG_TAG, "exception while preparing summary stat", e);
            }
        }
    }

    /**
     * Fallback for catchingAsync that replaces whatever error the CPU sample raised with an
     * already-completed 0.0.
     */
    static ListenableFuture zeroCpuFallback(Throwable ex) {
        return Futures.immediateFuture(0.0);
    }

    /**
     * Waits for the call's addresses before reporting. If that lookup fails, the summary is still
     * sent with null addresses, so the CPU and duration data are kept.
     */
    private void sendSummaryStat(final Double finalCpuUsage, final CallStat stat, final String networkType, final long elapsedInterval, final String uniqueIdentifier) {
        Futures.addCallback(getCallAddresses(uniqueIdentifier),
                new FutureCallback<CallAddresses>() {
                    @Override
                    public void onSuccess(CallAddresses callAddresses) {
                        SummaryStat summaryStat = new SummaryStat(stat, networkType, finalCpuUsage, elapsedInterval, callAddresses);
                        reporter.reportSummaryStat(summaryStat);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        SummaryStat summaryStat = new SummaryStat(stat, networkType, finalCpuUsage, elapsedInterval, null);
                        reporter.reportSummaryStat(summaryStat);
                    }
                }
        );
    }

    /**
     * Builds CallAddresses from two SIP lookups started together for the same call id; RTCP is
     * awaited first, then RTP. An RTCP failure becomes a null RTCP endpoint. An RTP failure fails
     * the returned future, which sendSummaryStat turns into a summary with null addresses.
     */
    private ListenableFuture<CallAddresses> getCallAddresses(String callId) {
        SettableFuture<CallAddresses> settableFuture = SettableFuture.create();
        final ListenableFuture<TransportEndpointAddress> remoteRtcpAddress = sip.getRemoteRtcpAddress(callId);
        final ListenableFuture<TransportEndpointAddress> remoteRtpAddress = sip.getRemoteRtpAddress(callId);

        Futures.addCallback(
                Futures.catchingAsync(remoteRtcpAddress, Throwable.class, CallStatManager::nullAddressFallback),
                new FutureCallback<TransportEndpointAddress>() {
                    @Override
                    public void onSuccess(TransportEndpointAddress remoteRtcpEndpoint) {
                        Futures.addCallback(remoteRtpAddress, new FutureCallback<TransportEndpointAddress>() {
                            @Override
                            public void onSuccess(TransportEndpointAddress remoteRtpEndpoint) {
                                // The proxy endpoint comes from the constructor values and is the
                                // same for every call.
                                TransportEndpointAddress transportProxyAddress = new TransportEndpointAddress(proxyIp, proxyPort);

                                // the remaining addresses are not collected
                                CallAddresses callAddresses = new CallAddresses(remoteRtpEndpoint, remoteRtcpEndpoint,
                                        transportProxyAddress, null, null, null, null);
                                settableFuture.set(callAddresses);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                settableFuture.setException(t);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                }
        );

        return settableFuture;
    }

    /**
     * Fallback for catchingAsync that maps an RTCP lookup error to an already-completed null
     * endpoint.
     */
    static ListenableFuture nullAddressFallback(Throwable ex) {
        return Futures.immediateFuture(null);
    }
}
