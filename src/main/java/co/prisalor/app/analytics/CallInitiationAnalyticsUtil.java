/*
 * Static helpers that report call-setup outcomes to analytics back ends. Most methods read the
 * current user's guid from the Zeus profile and attach it, either as the label of an
 * AnalyticsTracker event or as custom dimension cd3 on an AnalyticsEvent queued on the Medusa
 * tracker. trackFirstCall instead reports to Facebook, AppsFlyer and AdWords, and uses a stored
 * flag so that the first two fire only while that flag is unset.
 */
package co.prisalor.app.analytics;

import android.content.Context;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.AppsFlyerTracker;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

public class CallInitiationAnalyticsUtil {

    private static final String LOG_TAG = CallInitiationAnalyticsUtil.class.getSimpleName();

    /**
     * Sends the event with the composite flow id below as its label, rather than the bare user id
     * that reportAnalytic uses.
     */
    public static void reportAnalyticWithNumber(String label, PhoneNumber number, String category) {
        WiccaLogger.debug(LOG_TAG, "Reporting analytic : " + label);
        String userId = ServiceFactory.getZeusService().getProfile().getGuid();
        // The flow id ties one user to one dialed number, as "<userId>_<the number's region code>", so
        // events of the same call attempt can be grouped.
        String flowId = userId + "_" + PhoneNumberBoilingUtils.getRegionCodeForNumber(number, userId);
        AnalyticsTracker.getInstance().trackEventWithLabel(category, label, flowId);
    }

    /**
     * The label is the user id alone, so events for different dialed numbers cannot be told apart
     * by label.
     */
    public static void reportAnalytic(String label, String category) {
        WiccaLogger.debug(LOG_TAG, "Reporting analytic : " + label);
        String userId = ServiceFactory.getZeusService().getProfile().getGuid();
        AnalyticsTracker.getInstance().trackEventWithLabel(category, label, userId);
    }

    public static void reportCallInitFailed(String errorMsg, PhoneNumber number, String callFlow) {
        WiccaLogger.debug(LOG_TAG, "Reporting call_init_failed: " + errorMsg);
        String userId = ServiceFactory.getZeusService().getProfile().getGuid();

        // Custom dimensions cd3 and cd4 carry the user id and the number's region code; the event name
        // differs from the conference variant below.
        AnalyticsEvent event = new AnalyticsEvent(callFlow, "call_init_failed").
                addAnalyticsParameter("el", errorMsg).
                addAnalyticsParameter("cd3", userId).
                addAnalyticsParameter("cd4", PhoneNumberBoilingUtils.getRegionCodeForNumber(number, userId));

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    /**
     * Conference calls have no single dialed number, so only the user id (cd3) is attached and
     * there is no region code.
     */
    public static void reportConfCallInitFailed(String errorMsg, String callFlow) {
        WiccaLogger.debug(LOG_TAG, "Reporting call_init_failed: " + errorMsg);
        String userId = ServiceFactory.getZeusService().getProfile().getGuid();

        AnalyticsEvent event = new AnalyticsEvent(callFlow, "conf_call_init_failed").
                addAnalyticsParameter("el", errorMsg).
                addAnalyticsParameter("cd3", userId);

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    /**
     * timeInMillis is the measured duration and goes straight into the event; errorDesc is sent
     * under the key status_desc.
     */
    public static void reportCallInitResponsiveness(long timeInMillis, String status, String errorDesc, String callFlow, String callType) {
        ResponsivenessEvent event = new ResponsivenessEvent("call_init", timeInMillis).
                addResponsivenessParameter("status", status).
                addResponsivenessParameter("status_desc", errorDesc).
                addResponsivenessParameter("connection_type", callType).
                addResponsivenessParameter("flow", callFlow);
        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    public static void trackFirstCall(Context context) {
        KeyValueStore store = KVStoreManager.getEventTrackingStore();
        // The Facebook and AppsFlyer reports run only while the flag is unset. The flag is written
        // after both, so if either call throws it stays unset and the next call tries again.
        if (!store.getBoolean("reported_fb_first_call")) {
            AppEventsLogger.newLogger(context, AppConfig.getProperty("facebook.app_id")).logEvent("fb_mobile_spent_credits",
                1);

            AppsFlyerTracker.trackFirstCall();

            store.putBoolean("reported_fb_first_call", true);
        }

        // The AdWords conversion sits outside the guard, so it is reported on every call, not just
        // the first.
        AdWordsConversionReporter.reportWithConversionId(context, AppConfig.getProperty("adwords.conversion_id"), "YOUR_ADWORDS_CONVERSION_LABEL", "0", false);
    }

    public static void reportMappingTimeout(PhoneNumber number, String callFlow) {
        // Each timeout sends two events: a fixed add_number_failed event under client_to_confundo,
        // then a mapping_timeout event under the caller's flow category.
        AnalyticsTracker.getInstance().trackEventWithLabel("client_to_confundo", "add_number_failed", "timeout");
        String userId = ServiceFactory.getZeusService().getProfile().getGuid();
        // Unlike the flow id above, this uses the number itself, not its region code, so the two ids
        // need not match for the same number.
        String uniqueRingoNumber = userId + "_" + number;
        AnalyticsTracker.getInstance().trackEventWithLabel(callFlow, "mapping_timeout", uniqueRingoNumber);
    }

    public static void reportCallInitiated(String source, String callFlow, boolean isDomestic, PhoneNumber callerNumber,
            PhoneNumber calledNumber) {
        AnalyticsEvent event = new AnalyticsEvent("call_initiated").
            addAnalyticsParameter("source", source).
            addAnalyticsParameter("call_flow", callFlow).
            addAnalyticsParameter("is_domestic", isDomestic).
            addAnalyticsParameter("caller_number", callerNumber.getFullNumber());
        // called_number is optional and is left out when null. callerNumber has no such check and
        // is dereferenced directly, so it must not be null.
        if (calledNumber != null) {
            event.addAnalyticsParameter("called_number", calledNumber.getFullNumber());
        }

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }
}
