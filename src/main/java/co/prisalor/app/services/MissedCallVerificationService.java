/*
 * Verifies a phone number by having the device place a call to a server-issued mapping number,
 * then exchanging the stored session for an auth token. sendVerificationCall asks the server for a
 * session through requestSession and caches it per number, together with a wall-clock expiry.
 * sendVerificationCode then dials that session's mapping number and resolves once the call ends,
 * and completeVerification authenticates with the cached session id. The two maps are the shared
 * state: every step after sendVerificationCall reads the session stored for the number, so that
 * call must succeed first. Results flow back through SettableFutures completed from network or
 * telephony callbacks.
 */
package co.prisalor.app.services;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.prisalor.app.CallDialHelper;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.NetworkRequestCallback;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.ZeusProteusClient;
import co.prisalor.zeus.exceptions.AbuseAttemptedException;
import co.prisalor.zeus.exceptions.InvalidSessionException;
import co.prisalor.zeus.exceptions.UnverifiedSessionException;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

class MissedCallVerificationService extends AbstractVerificationService {
    private static final String LOG_TAG = MissedCallVerificationService.class.getSimpleName();
    /**
     * Session returned by the server for each number; it is filled only by storeSession and read
     * by every later step of the flow.
     */
    private HashMap<PhoneNumber, ZeusProteusClient.SessionInitiatedResponse> numberToSessionMap = new HashMap<PhoneNumber, ZeusProteusClient.SessionInitiatedResponse>();
    /**
     * Wall-clock expiry in milliseconds per number, kept in step with numberToSessionMap: entries
     * are added and removed together, and both are zeroed together on invalid_session.
     */
    private HashMap<PhoneNumber, Long> numberToExpiryMap = new HashMap<>();

    public MissedCallVerificationService(ZeusService zeusProteusClient) {
        super(zeusProteusClient);
    }

    @Override
    public boolean isRateLimited(PhoneNumber number) {
        // Returns true only when a session is cached for the number and the current time is past
        // its stored expiry; a number with no session yields false. Example: an expiry of 1000 and
        // a clock of 1500 give true, and after an invalid_session failure the expiry is 0, so any
        // later call gives true.
        boolean isRateLimited = false;
        if (numberToSessionMap.containsKey(number)) {
            long expiryTime = numberToExpiryMap.get(number);
            isRateLimited = System.currentTimeMillis() > expiryTime;
        }
        return isRateLimited;
    }

    @Override
    public ListenableFuture<String> completeVerification(String guid, String otp, String
            deviceId, final PhoneNumber verifyingNumber) {
        // Completed from the authenticate callback, so the caller receives the token or a typed
        // failure asynchronously.
        final SettableFuture<String> future = SettableFuture.create();
        // Monotonic nanosecond start point for the authentication timing reported on success.
        final long authenticateStartTime = System.nanoTime();
        // Requires a session cached for verifyingNumber by sendVerificationCall; if none exists,
        // get returns null and this dereference throws NullPointerException before any request is
        // made. The otp argument is never read here, since the session id takes its place.
        String sessionId = numberToSessionMap.get(verifyingNumber).sessionId;
        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup",
                "initiate_mc_authentication");
        WiccaLogger.debug(LOG_TAG, "fetching token for guid:{}, sessionId:{}, deviceId:{}", guid,
                sessionId, deviceId);
        // The session id goes in the slot the OTP flow fills with the code, and the flag is true
        // where the OTP flow passes false.
        zeusProteusClient.authenticate(guid, sessionId, deviceId, true,
                new ICallback<String, ZeusProteusClient.AuthenticateCallFailureReason>() {
                    @Override
                    public void onError(ZeusProteusClient.AuthenticateCallFailureReason result) {
                        onAuthFailure(result);
                    }

                    @Override
                    public void onSuccess(String result) {
                        onAuthSuccess(result);
                    }

                    public void onAuthSuccess(String token) {
                        // Elapsed nanoseconds since the request was issued; the value is passed to
                        // the tracker unscaled.
                        long timeTaken = System.nanoTime() - authenticateStartTime;
                        AnalyticsTracker.getInstance().trackTimingWithoutLabel
                                ("client_signup", "mc_authentication_time",
                                        timeTaken);
                        WiccaLogger.debug(LOG_TAG, "Successfully authenticated post call " +
                                "verification");
                        future.set(token);
                    }

                    public void onAuthFailure(ZeusProteusClient.AuthenticateCallFailureReason result) {
                        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup",
                                "mc_authenticate_failed");
                        WiccaLogger.error(LOG_TAG, "Authenticate call failed. Reason : " +
                                result);
                        switch (result) {
                            case invalid_session:
                                // Zeroing both the session's own expiry and the mapped expiry
                                // makes isRateLimited report true for this number until
                                // sendVerificationCall stores a new session.
                                numberToSessionMap.get(verifyingNumber).sessionExpiry = 0L;
                                numberToExpiryMap.put(verifyingNumber, 0L);
                                future.setException(new InvalidSessionException());
                                break;
                            case unverified_session:
                                future.setException(new UnverifiedSessionException());
                                break;
                            case timeout:
                                future.setException(new TimeoutException());
                                break;
                            case abuse_attempted:
                                future.setException(new AbuseAttemptedException());
                                break;
                            default:
                                // Any other failure reason: retry authentication
                                WiccaLogger.debug(LOG_TAG, "Retrying authentication");
                                // The retry reads the session id from the map again, so the value
                                // passed in the otp position has no effect. The nested future's
                                // result or exception is copied into the outer future, and each
                                // further unmatched reason nests one more attempt.
                                Futures.addCallback(completeVerification(guid, sessionId, deviceId,
                                                verifyingNumber),
                                        new FutureCallback<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                future.set(result);
                                            }

                                            @Override
                                            public void onFailure(Throwable t) {
                                                future.setException(t);
                                            }
                                        });
                        }
                    }
                });
        return future;
    }

    @Override
    public ListenableFuture<Void> sendVerificationCall(String guid, final PhoneNumber number) {
        // Resolved with null once a session is stored, or failed with a plain Exception whose
        // message tells failure from timeout.
        final SettableFuture<Void> future = SettableFuture.create();
        NetworkRequestCallback<ZeusProteusClient.SessionInitiatedResponse> cb = new NetworkRequestCallback<ZeusProteusClient.SessionInitiatedResponse>() {
            @Override
            public void complete(ZeusProteusClient.SessionInitiatedResponse response) {
                storeSession(response);
            }

            // Drops any earlier session for the same number before storing the new one, so a
            // resend replaces the mapping number and restarts the expiry. timeToExpiry is added to
            // the millisecond wall clock: a value of 60000 received at time T gives an expiry of T
            // plus 60000. synchronized locks this callback object, which is created fresh for each
            // call.
            public synchronized void storeSession(ZeusProteusClient.SessionInitiatedResponse result) {
                if (numberToSessionMap.containsKey(number)) {
                    numberToSessionMap.remove(number);
                    numberToExpiryMap.remove(number);
                }
                numberToSessionMap.put(number, result);
                numberToExpiryMap.put(number, System.currentTimeMillis() + result.timeToExpiry);
                // The future is set only after both maps are written, so code that continues on it
                // sees the new session.
                future.set(null);
            }

            @Override
            public synchronized void fail() {
                future.setException(new Exception("MC Verification session creation failed"));
            }

            @Override
            public synchronized void timeOut() {
                future.setException(new Exception("MC Verification session creation timed out"));
            }
        };

        // The session request runs asynchronously; the returned future completes only through one
        // of the three callback methods above.
        requestSession(guid, number, cb);
        return future;
    }

    @Override
    public ListenableFuture<Void> sendVerificationCode(Context context, PhoneNumber number) {
        // Requires a cached session; the number dialed is the server's mapping number, not the
        // number being verified.
        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("mc_verification_number_dialed"));
        return waitForVerificationCall(context, numberToSessionMap.get(number).mappingNumber);
    }

    @Override
    public ListenableFuture<Void> verifyCode(PhoneNumber number, String code) {
        // The entered code is not used; the cached session id is sent to addMobile instead, with
        // null in the slot the OTP flow uses for the code.
        return ServiceFactory.getZeusService().addMobile(number, numberToSessionMap.get(number)
                .sessionId, null);
    }

    @Override
    public boolean isVerified(PhoneNumber number) {
        // True as soon as any session has been stored for the number, whether or not the call or
        // authentication has happened yet.
        return numberToSessionMap.containsKey(number);
    }

    public PhoneNumber getMappingNumber(PhoneNumber number) {
        // Returns null when no session is cached, so callers can probe without a
        // NullPointerException.
        return numberToSessionMap.containsKey(number) ? numberToSessionMap.get(number).mappingNumber : null;
    }

    private void requestSession(String guid, final PhoneNumber number,
                                final NetworkRequestCallback<ZeusProteusClient.SessionInitiatedResponse> cb) {
        final AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        analyticsTracker.trackEventWithoutLabel("client_signup", "initiate_mc_session");
        // When the onboarding service says no number is required, the server request carries null
        // instead of the number.
        boolean isNumberRequired = ServiceFactory.getOnboardingService().isNumberRequired();
        final long initiateStartTime = System.nanoTime();
        Futures.addCallback(zeusProteusClient.startMissedCallVerification(guid, isNumberRequired ? number :
                        null, isNumberRequired),
                new FutureCallback<ZeusProteusClient.SessionInitiatedResponse>() {
                    @Override
                    public void onSuccess(ZeusProteusClient.SessionInitiatedResponse result) {
                        // Only the success path reports a duration; the failure path reports an
                        // event alone.
                        long timeTaken = System.nanoTime() - initiateStartTime;
                        analyticsTracker.trackTimingWithoutLabel("client_signup",
                                "initiate_mc_session_time", timeTaken);
                        cb.complete(result);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        analyticsTracker.trackEventWithoutLabel("client_signup",
                                "initiate_mc_session_failed");
                        // A TimeoutException is routed to timeOut and every other failure to fail,
                        // which gives the caller's future a distinct message.
                        if (t instanceof TimeoutException) {
                            cb.timeOut();
                        } else {
                            cb.fail();
                        }
                    }
                }
        );
    }

    private ListenableFuture<Void> waitForVerificationCall(Context context, final PhoneNumber
            number) {
        final SettableFuture<Void> future = SettableFuture.create();
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Detects the end of a call: completes only on a change into IDLE from a non-IDLE state,
        // so IDLE to OFFHOOK to IDLE completes, while repeated IDLE reports do not.
        PhoneStateListener listener = new PhoneStateListener() {
            // Starts at IDLE so an IDLE report delivered right after registration does not count
            // as a finished call.
            private int lastState = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                WiccaLogger.debug(LOG_TAG, "Call state changed. Number:" + incomingNumber + ", " +
                        "state:" + state);
                if (state == TelephonyManager.CALL_STATE_IDLE &&
                        lastState != TelephonyManager.CALL_STATE_IDLE) {
                    WiccaLogger.debug(LOG_TAG, "Verification call made, now ready to " +
                            "authenticate");
                    //Un-register the listener
                    WiccaLogger.debug(LOG_TAG, "Un-registering listener");
                    // Unregistering inside the callback stops further call states from reaching a
                    // listener whose future is already set.
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                    future.set(null);
                }
                lastState = state;
            }
        };
        // The listener is registered before dialing so the state changes caused by this call are
        // not missed.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

        // The mapping number is handed to the call intercept service before the dial is placed.
        ServiceFactory.getCallInterceptService().interceptNumber(number);
        CallDialHelper.dial(context, number);

        return future;
    }

}
