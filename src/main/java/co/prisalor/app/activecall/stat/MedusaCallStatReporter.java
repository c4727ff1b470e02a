/*
 * Converts call statistics into JSON analytics events and hands them to the MedusaAnalyticsTracker
 * without blocking the caller. Both public report methods push work onto one single-thread
 * executor. There, the stat is converted by StatToReportConverter, serialized with Gson, tagged
 * with the network type and call id, and queued again on the same executor as a JsonEvent. Because
 * the pool has one thread, tasks run one at a time in submission order.
 */
package co.prisalor.app.activecall.stat;

import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.JsonEvent;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.stat.CallStat;
import co.dornevex.droid.sipwrapper.stat.DetailedStat;
import co.dornevex.droid.sipwrapper.stat.DetailedStatsReport;
import co.dornevex.droid.sipwrapper.stat.StatToReportConverter;
import co.dornevex.droid.sipwrapper.stat.SummaryStat;
import co.dornevex.droid.sipwrapper.stat.SummaryStatsReport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MedusaCallStatReporter {
    private final static ILogger logger = LogFactoryWrapper.getLogger(MedusaCallStatReporter.class.getSimpleName());
    private static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Date fields in the reports are written with this pattern, giving seconds precision and a
     * numeric zone offset.
     */
    private static final Gson gson = new GsonBuilder().setDateFormat(ISO_8601_DATE_FORMAT).create();
    private final MedusaAnalyticsTracker client;
    private final ScheduledExecutorService service;
    /**
     * Passed into every converted report alongside the stat.
     */
    private final String guid;

    public MedusaCallStatReporter(MedusaAnalyticsTracker client, String guid) {
        this.client = client;
        // One thread, so stat conversions and their follow-up events are processed strictly one
        // after another.
        this.service = Executors.newScheduledThreadPool(1);
        this.guid = guid;
        logger.log(LOG_LEVEL.DEBUG, "Medusa call stat reporter init done");
    }

    public void reportSummaryStat(final SummaryStat stat) {
        service.execute(() -> sendSummaryStat(stat));
    }

    /**
     * Conversion or serialization errors are logged and the stat is dropped; nothing is retried.
     */
    private void sendSummaryStat(final SummaryStat stat) {
        logger.logFormatted(LOG_LEVEL.VERBOSE, "report summary stat scheduled: {}", stat);

        try {
            CallStat callStat = stat.getCallStat();
            // Summary reports also carry the duration in seconds and the call addresses, which may
            // be null when the address lookup failed.
            SummaryStatsReport report = StatToReportConverter.toSummaryReport(callStat, stat.getDuration(), guid, stat.getCallAddresses(), stat.getCpuUsageInFraction());
            String json = gson.toJson(report);
            sendCallEvent("call_summary", stat.getNetworkType(), callStat.getCallIdentifier(), json, callStat.getTime());
        } catch (Exception e) {
            logger.logWithThrowable(LOG_LEVEL.WARN, "exception in coversion : ", e);
        }
    }

    public void reportDetailedStat(final DetailedStat stat) {
        service.execute(() -> sendDetailedStat(stat));
    }

    private void sendDetailedStat(final DetailedStat stat) {
        logger.logFormatted(LOG_LEVEL.VERBOSE, "report detailed stat scheduled: {}", stat);
        try {
            CallStat callStat = stat.getCallStat();
            DetailedStatsReport report = StatToReportConverter.toDetailedReport(callStat, guid, stat.getCpuUsageInFraction());
            String json = gson.toJson(report);
            sendCallEvent("call_detailed", stat.getNetworkType(), callStat.getCallIdentifier(), json, callStat.getTime());
        } catch (Exception e) {
            logger.logWithThrowable(LOG_LEVEL.WARN, "exception in conversion : ", e);
        }
    }

    /**
     * Only the network type and call id become extra parameters; the JSON report carries
     * everything else.
     */
    private void sendCallEvent(String eventName, String networkType, String callIdentifier, String json, Date time) {

        Map<String, String> params = new HashMap<>();
        params.put("networkType", networkType);
        params.put("callId", callIdentifier);

        enqueueJsonEvent(eventName, json, time, params);
    }

    /**
     * Queued as a separate task, so it runs after any stat tasks already waiting on the executor.
     */
    private void enqueueJsonEvent(String eventName, String json, Date time, Map<String, String> extraParams) {
        service.execute(() -> sendJsonEvent(eventName, json, time, extraParams));
    }

    final void sendJsonEvent(String eventName, String json, Date time, Map extraParams) {
        // The event time is the stat's Date as epoch milliseconds, so a null time would throw
        // here.
        JsonEvent event = new JsonEvent(eventName, json, time.getTime());

        // The raw Map is cast per entry so each value can be added as an Object parameter.
        for (Object entry : extraParams.entrySet()) {
            Map.Entry<String, Object> paramEntry = (Map.Entry<String, Object>) entry;
            event.addParameter(paramEntry.getKey(), paramEntry.getValue());
        }

        logger.logFormatted(LOG_LEVEL.VERBOSE, "send json event : {}", event);
        client.enqueueEvent(event);
    }
}
