/*
 * Runs phone-number verification during signup by sending each request to one of two delegate
 * services, missed-call or OTP, picked per call from the number's region. Progress is kept as
 * three boolean flags in the key-value store (session created, verification failed, should fetch
 * token), which the constructor clears and the async callbacks update. performVerification starts
 * a session through initiateSession when isSessionNeeded says one is needed, then sends the code
 * and sets the flag that shouldFetchToken reports; fetchToken then completes verification and
 * hands the token to the onboarding service. Each public async method returns a future that it
 * settles from the delegate's future, and listeners learn of sent OTPs, created sessions and
 * received codes through the public events.
 */
package co.prisalor.app.services;

import android.content.Context;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.event.Event;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;

public class VerificationService {
    private static final String LOG_TAG = VerificationService.class.getSimpleName();
    /**
     * Stored under "should_fetch_token"; shouldFetchToken reads this one flag, and
     * setVerificationCallMade, performVerification, fetchToken, verifyCode and
     * resetVerificationState write it.
     */
    private static final String SHOULD_AUTHENTICATE_KEY = "should_fetch_token";
    private static final String IS_SESSION_CREATED_KEY = "is_session_created";
    private static final String VERIFICATION_FAILED_KEY = "verification_failed";

    private final KeyValueStore kvStore;
    /**
     * System.nanoTime of the last successful OTP send; it stays null until then, and onOtpReceived
     * ignores codes while it is null. Nothing clears it, so later codes are timed from the same
     * send.
     */
    private Long otpSentTime = null;
    private final ConnectionService connectionService;

    /**
     * Fired from the delegates' success callbacks: otpSentEvent after an OTP send,
     * verificationSessionCreatedEvent after a missed-call session, and otpReceivedEvent with the
     * code from onOtpReceived.
     */
    public final Event<Void> otpSentEvent;
    public final Event<Void> verificationSessionCreatedEvent;
    public final Event<String> otpReceivedEvent;

    /**
     * The constructor fills this with one delegate per VerificationType value, so a lookup by
     * getVerificationType's result never comes back null.
     */
    private HashMap<VerificationType, AbstractVerificationService> verificationTypeToServiceMap;

    public enum VerificationType {
        MISSED_CALL, OTP
    }

    public VerificationService(
        ZeusService zeusService,
        ConnectionService connectionService,
        KeyValueStore kvStore
    ) {
        // initialize
        this.otpSentEvent = new Event<>();
        this.verificationSessionCreatedEvent = new Event<>();
        this.otpReceivedEvent = new Event<>();
        this.verificationTypeToServiceMap = new HashMap<>();

        this.kvStore = kvStore;
        this.connectionService = connectionService;

        // Clears all three stored flags on every construction, so values left in the store by an
        // earlier instance do not carry over.
        resetVerificationState();

        verificationTypeToServiceMap.put(VerificationType.MISSED_CALL, new MissedCallVerificationService(zeusService));
        verificationTypeToServiceMap.put(VerificationType.OTP, new OTPVerificationService(zeusService));
    }

    /**
     * Returns the delegate's isRateLimited answer for the number; isSessionNeeded uses it only in
     * the missed-call case.
     */
    private boolean isVerificationSessionActive(PhoneNumber phoneNumber) {
        VerificationType verificationType = getVerificationType(phoneNumber);
        return verificationTypeToServiceMap.get(verificationType).isRateLimited(phoneNumber);
    }

    /**
     * Returns the delegate's isVerified answer; isSessionNeeded treats true as a verification
     * already under way.
     */
    private boolean isVerificationInProgress(PhoneNumber phoneNumber) {
        VerificationType verificationType = getVerificationType(phoneNumber);
        return verificationTypeToServiceMap
            .get(verificationType)
            .isVerified(phoneNumber);
    }

    /**
     * The returned future succeeds once the delegate has sent the call or OTP, or at once when a
     * missed-call session is not needed; on failure it carries the delegate's error and the stored
     * flags stay as they were.
     */
    public ListenableFuture<Void> initiateSession(String guid, final PhoneNumber phoneNumber) {
        final VerificationType verificationType = getVerificationType(phoneNumber);
        final SettableFuture<Void> sessionInitiationFuture = SettableFuture.create();

        WiccaLogger.debug(LOG_TAG, "Creating session for phonenumber:{}",
                          phoneNumber);

        switch (verificationType) {
            case MISSED_CALL:
                // A missed-call number that isSessionNeeded reports as already set up skips the
                // send and completes immediately.
                final boolean isSessionNeeded = isSessionNeeded(phoneNumber);

                WiccaLogger.debug(LOG_TAG, "Initiating session -- isSessionNeeded: " + isSessionNeeded);
                if (isSessionNeeded) {
                    Futures.addCallback(verificationTypeToServiceMap.get(verificationType).sendVerificationCall(guid, phoneNumber), new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            verificationSessionCreatedEvent.fire(null);
                            // The session is marked as created only after the delegate confirms
                            // the call.
                            kvStore.putBoolean(IS_SESSION_CREATED_KEY, true);
                            sessionInitiationFuture.set(null);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            // Failure only passes the error on; no flag or event changes.
                            sessionInitiationFuture.setException(t);
                        }
                    });
                } else {
                    sessionInitiationFuture.set(null);
                }
                break;

            case OTP:
                // OTP does not consult isSessionNeeded, so every call here triggers a new send.
                Futures.addCallback(verificationTypeToServiceMap.get(verificationType).sendVerificationCall(guid, phoneNumber), new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Recorded before otpSentEvent fires, so a listener that reports a code
                        // straight away is timed and not dropped by onOtpReceived.
                        otpSentTime = System.nanoTime();
                        otpSentEvent.fire(null);

                        kvStore.putBoolean(IS_SESSION_CREATED_KEY, true);
                        // A fresh OTP clears any earlier failure, so isVerificationFailed reports
                        // false for the new attempt.
                        kvStore.putBoolean(VERIFICATION_FAILED_KEY, false);
                        sessionInitiationFuture.set(null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        sessionInitiationFuture.setException(t);
                    }
                });
                break;
        }

        return sessionInitiationFuture;
    }

    /**
     * Times the code's arrival from otpSentTime and forwards it to otpReceivedEvent; a code that
     * arrives before any OTP was sent is ignored, with no tracking and no event.
     */
    public void onOtpReceived(String code) {
        if (otpSentTime != null) {
            long timeElapsed = System.nanoTime() - otpSentTime;

            AnalyticsTracker.getInstance()
                            .trackTimingWithoutLabel("client_signup",
                                      "otp_received_time",
                                      timeElapsed);

            AnalyticsTracker.getInstance()
                            .trackEventWithoutLabel("client_signup",
                                                    "otp_received");

            // Converts nanoseconds to milliseconds by dividing by 1,000,000 and truncating, e.g.
            // 2,345,678,901 ns becomes 2345 ms; the tracker above receives the raw nanosecond
            // value.
            long timeElapsedInMillis = (timeElapsed) / (1000 * 1000);
            AnalyticsEvent analyticsEvent = new AnalyticsEvent("otp_received");
            ResponsivenessEvent responsivenessEvent = new ResponsivenessEvent("otp_received_time", timeElapsedInMillis);

            MedusaAnalyticsTracker.getInstance().enqueueEvent(analyticsEvent);
            MedusaAnalyticsTracker.getInstance().enqueueEvent(responsivenessEvent);

            otpReceivedEvent.fire(code);
        }
    }

    /**
     * Sets all three flags to false; the constructor and a successful verifyCode both call it.
     */
    public void resetVerificationState() {
        kvStore.putBoolean(VERIFICATION_FAILED_KEY, false);
        kvStore.putBoolean(IS_SESSION_CREATED_KEY, false);
        kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, false);
    }

    /**
     * Sends the verification code once a session exists, starting one first when isSessionNeeded
     * says so; success sets the should-fetch-token flag so that a later shouldFetchToken returns
     * true.
     */
    public ListenableFuture<Void> performVerification(
        final Context context,
        final String guid,
        final PhoneNumber phoneNumber
    ) {
        final VerificationType verificationType = getVerificationType(phoneNumber);

        final SettableFuture<Void> future = SettableFuture.create();

        final boolean isSessionNeeded = isSessionNeeded(phoneNumber);

        WiccaLogger.debug(LOG_TAG, "Performing verification action -- isSessionNeeded: " + isSessionNeeded);
        if (!isSessionNeeded) {
            Futures.addCallback(verificationTypeToServiceMap.get(verificationType).sendVerificationCode(context, phoneNumber),
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        WiccaLogger.debug(LOG_TAG, "Setting should authenticate to true");
                        kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, true);
                        future.set(null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        future.setException(t);
                    }
                });
        } else {
            // After the session starts, the method calls itself, so isSessionNeeded is evaluated
            // again against the updated delegate state; that inner call's outcome settles this
            // future.
            Futures.addCallback(initiateSession(guid, phoneNumber), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Futures.addCallback(performVerification(context, guid, phoneNumber), new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            future.set(null);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            future.setException(t);
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(t);
                }
            });
        }

        return future;
    }

    /**
     * Completes verification through the delegate and stores the returned token with the
     * onboarding service. Both outcomes clear the should-fetch-token flag, so shouldFetchToken
     * returns false afterwards; only failure sets the failed flag.
     */
    public ListenableFuture<Void> fetchToken(
        final String guid,
        final String deviceId,
        final String gcmToken,
        final PhoneNumber phoneNumber
    ) {
        final VerificationType verificationType = getVerificationType(phoneNumber);

        final SettableFuture<Void> future = SettableFuture.create();

        WiccaLogger.debug(LOG_TAG, "fetching token for guid: {}", guid);

        Futures.addCallback(
                verificationTypeToServiceMap.get(verificationType).completeVerification(
                        guid, deviceId, gcmToken, phoneNumber),
                new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        ServiceFactory.getOnboardingService().setToken(token);
                        kvStore.putBoolean(VERIFICATION_FAILED_KEY, false);
                        kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, false);
                        future.set(null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        kvStore.putBoolean(VERIFICATION_FAILED_KEY, true);
                        kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, false);
                        future.setException(t);
                    }
                }
        );

        return future;
    }

    /**
     * True after a failed verifyCode or fetchToken, until an OTP send, a successful verifyCode or
     * fetchToken, or a reset clears it.
     */
    public boolean isVerificationFailed() {
        return kvStore.getBoolean(VERIFICATION_FAILED_KEY);
    }

    /**
     * Missed-call example: isVerified true and isRateLimited false gives false; isVerified true
     * with isRateLimited true, or isVerified false, gives true. For OTP only isVerified counts.
     */
    public boolean isSessionNeeded(PhoneNumber phoneNumber) {
        boolean isSessionNeeded = false;
        final VerificationType verificationType = getVerificationType(phoneNumber);

        switch (verificationType) {
            case MISSED_CALL:
                // a session is needed unless a verification is still in progress
                // and not rate limited
                if (!(isVerificationInProgress(phoneNumber) && !isVerificationSessionActive(phoneNumber))) {
                    isSessionNeeded = true;
                }
                break;

            case OTP:
                isSessionNeeded = !(isVerificationInProgress(phoneNumber));
                break;
        }

        return isSessionNeeded;
    }

    public boolean shouldFetchToken() {
        return kvStore.getBoolean(SHOULD_AUTHENTICATE_KEY);
    }

    /**
     * Writes the same flag that shouldFetchToken reads, so callers can set it directly outside
     * performVerification.
     */
    public void setVerificationCallMade(boolean isVerificationCallMade) {
        kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, isVerificationCallMade);
    }

    /**
     * The number to call for the number's missed-call session, or null when it has none.
     */
    public PhoneNumber getMappingNumber(PhoneNumber phoneNumber) {
        // The cast holds because the constructor stores a MissedCallVerificationService under
        // MISSED_CALL; the lookup ignores the number's own verification type.
        return ((MissedCallVerificationService) verificationTypeToServiceMap.get(VerificationType.MISSED_CALL)).getMappingNumber(phoneNumber);
    }

    /**
     * Chosen anew on every call from the region code and the config service's per-region switch,
     * and nothing caches the result, so each public method picks its delegate on its own.
     */
    public VerificationType getVerificationType(PhoneNumber phoneNumber) {
        String countryCode = PhoneNumberBoilingUtils.getRegionCode(phoneNumber, "ZZ");
        if (ServiceFactory.getConfigService().isMissedCallVerificationEnabled(countryCode)) {
            return VerificationType.MISSED_CALL;
        } else {
            return VerificationType.OTP;
        }
    }

    /**
     * Success clears every flag, including should-fetch-token; failure sets the failed flag and
     * clears should-fetch-token before the future fails.
     */
    public ListenableFuture<Void> verifyCode(final PhoneNumber phoneNumber, String code) {
        final VerificationType verificationType = getVerificationType(phoneNumber);
        final SettableFuture<Void> giTokenFuture = SettableFuture.create();
        Futures.addCallback(verificationTypeToServiceMap.get(verificationType).verifyCode(phoneNumber, code), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // If code is successfully verified, reset state
                resetVerificationState();
                giTokenFuture.set(null);
            }

            @Override
            public void onFailure(Throwable t) {
                kvStore.putBoolean(SHOULD_AUTHENTICATE_KEY, false);
                kvStore.putBoolean(VERIFICATION_FAILED_KEY, true);
                giTokenFuture.setException(t);
            }
        });

        return giTokenFuture;
    }

    /**
     * Adapts the connection service's callback to a future: success settles it with null and
     * discards the string, and error fails it with a generic exception and discards the error
     * value.
     */
    private ICallback<String, Void> createStreamCallback(
            final SettableFuture<Void> future
    ) {
        return new ICallback<String, Void>() {
            @Override
            public void onError(Void result) {
                onStreamFailed(result);
            }

            @Override
            public void onSuccess(String result) {
                onStreamConnected(result);
            }

            public void onStreamConnected(String result) {
                future.set(null);
            }

            public void onStreamFailed(Void result) {
                future.setException(new Exception("stream connection failed"));
            }
        };
    }

    /**
     * Logs in through the connection service with the boiled number and token; the returned future
     * settles only when the stream callback reports success or error.
     */
    public ListenableFuture<Void> createPseudoConnection(
            final String phoneNumberBoiled,
            String token
    ) {
        final SettableFuture<Void> pseudoConnSettableFuture = SettableFuture.create();
        // track create_pseudo_connection event
        AnalyticsTracker.getInstance().trackEventWithoutLabel(
                "client_signup",
                "create_pseudo_connection");
        connectionService.login(phoneNumberBoiled,
                token,
                createStreamCallback(pseudoConnSettableFuture)
        );

        return pseudoConnSettableFuture;
    }

}
