/*
 * Process-wide wrapper around a Google Analytics Tracker that drops every hit until a client id
 * has been set. init must run before getInstance returns anything. It also registers a callback
 * for when the app is ready. That callback sets the client id from the profile guid straight away
 * if the verification service asks for a token fetch. It also subscribes to the OTP-sent and
 * verification-session-created events, each of which sets the client id again. Every reporting
 * method checks clientIdSet and does nothing while it is false.
 */
package co.prisalor.app.utils;

import android.app.Activity;
import android.content.Context;

import co.prisalor.R;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.VerificationService;
import co.prisalor.utils.AppReadyCallback;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    /**
     * Null until init runs, so getInstance and syncClientId both depend on init having been
     * called.
     */
    private static AnalyticsTracker instance;
    private final Context context;
    private final Tracker tracker;
    /**
     * Becomes true on the first setClientId and is never reset; it gates every report method.
     */
    private boolean clientIdSet = false;

    private AnalyticsTracker(Context context) {
        this.context = context;
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        // The tracker's settings come from the analytics XML resource.
        tracker = analytics.newTracker(R.xml.analytics);
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new AnalyticsTracker(context);
        WiccaApplication.getInstance().addAppReadyCallback(new AppReadyCallback() {
            @Override
            public void onAppReady() {
                registerEvents();
            }
        });
    }

    private static void registerEvents() {
        VerificationService verificationService = ServiceFactory.getVerificationService();
        // When shouldFetchToken is true the guid is pushed immediately instead of waiting for one
        // of the events below.
        if(verificationService.shouldFetchToken()) {
            syncClientId();
        }
        // Handlers receive an Object; the cast to Void matches events that carry no payload.
        verificationService.otpSentEvent.addHandler(o-> onOtpSent((Void) o));
        verificationService.verificationSessionCreatedEvent.addHandler(o-> onVerificationSessionCreated((Void) o));
    }

    static void onOtpSent(Void event) {
        syncClientId();
    }

    static void onVerificationSessionCreated(Void event) {
        syncClientId();
    }

    private static void syncClientId() {
        // The profile guid is used as the analytics client id.
        String clientId = ServiceFactory.getZeusService().getProfile().getGuid();
        instance.setClientId(clientId);
    }

    private void setClientId(String clientId) {
        tracker.setClientId(clientId);
        this.clientIdSet = true;
    }

    public void reportActivityStart(Activity activity) {
        if (clientIdSet) {
            GoogleAnalytics.getInstance(this.context).reportActivityStart(activity);
        }
    }

    public void trackScreenView(String screenName) {
        if (clientIdSet) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void reportActivityStop(Activity activity) {
        if (clientIdSet) {
            GoogleAnalytics.getInstance(this.context).reportActivityStop(activity);
        }
    }


    public void trackEvent(String category, String action, String labelName, long labelValue) {
        if (clientIdSet) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(labelName)
                    .setValue(labelValue)
                    .build());
        }
    }

    public void trackEventWithLabel(String category, String action, String labelName) {
        if (clientIdSet) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(labelName)
                    .build());
        }
    }

    public void trackEventWithoutLabel(String category, String action) {
        trackEventWithLabel(category, action, null);
    }

    public void trackTiming(String category, String action, String labelName, long timingInNanoSeconds) {
        if (clientIdSet) {
            // Integer division truncates: 2,499,999 ns becomes 2 ms, and anything under 1,000,000
            // ns becomes 0.
            long timingInMilliSeconds = timingInNanoSeconds / 1000000;
            // Timing hits have no action field, so the action is sent as the timing variable.
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(category)
                    .setValue(timingInMilliSeconds)
                    .setVariable(action)
                    .setLabel(labelName)
                    .build());
        }
    }

    public void trackTimingWithoutLabel(String category, String action, long timingInNanoSeconds) {
        trackTiming(category, action, null, timingInNanoSeconds);
    }
}
