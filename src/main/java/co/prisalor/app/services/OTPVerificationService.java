/*
 * Verifies a phone number by asking the server to send a one-time code, then exchanging the code
 * the user enters for an auth token. sendVerificationCall wraps sendOtpRequest, which reports the
 * request to both analytics trackers and turns the client callback into a NetworkRequestCallback
 * that resolves the returned future. otpSentMap records, per number, when a code was last sent; it
 * decides the first_time or repeated label and what isVerified returns. There is no dial step and
 * no rate limit: sendVerificationCode completes at once and isRateLimited returns false.
 */
package co.prisalor.app.services;

import android.content.Context;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.NetworkRequestCallback;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.zeus.ZeusProteusClient;
import co.prisalor.zeus.exceptions.AbuseAttemptedException;
import co.prisalor.zeus.exceptions.InvalidSessionException;
import co.prisalor.zeus.exceptions.UnverifiedSessionException;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

class OTPVerificationService extends AbstractVerificationService {
    private static final String LOG_TAG = OTPVerificationService.class.getSimpleName();
    /**
     * Last successful send per number, as a System.nanoTime reading; this class reads only whether
     * a key is present, never the value.
     */
    private HashMap<PhoneNumber, Long> otpSentMap = new HashMap<>();

    public OTPVerificationService(ZeusService zeusProteusClient) {
        super(zeusProteusClient);
    }

    @Override
    public ListenableFuture<Void> verifyCode(PhoneNumber phoneNumber, String otp) {
        // The entered code goes straight to addMobile, with null where the missed-call flow passes
        // its session id.
        return ServiceFactory.getZeusService().addMobile(phoneNumber, null, otp);
    }

    @Override
    public ListenableFuture<Void> sendVerificationCall(String guid, final PhoneNumber number) {
        final SettableFuture<Void> future = SettableFuture.create();
        // Maps the three outcomes of the OTP request onto the future: null on success, a plain
        // Exception on failure or timeout.
        NetworkRequestCallback<Void> cb = new NetworkRequestCallback<Void>() {
            @Override
            public void complete(Void result) {
                onSent(result);
            }

            public synchronized void onSent(Void result) {
                future.set(null);
            }

            @Override
            public synchronized void fail() {
                future.setException(new Exception("Unable to issue OTP"));
            }

            @Override
            public synchronized void timeOut() {
                future.setException(new Exception("issueOTP timed out"));
            }
        };

        sendOtpRequest(guid, number, cb);
        return future;
    }

    public void sendOtpRequest(String guid, final PhoneNumber number, final
    NetworkRequestCallback<Void> cb) {
        // When no number is required, the server request carries null instead of the number.
        boolean isNumberRequired = ServiceFactory.getOnboardingService().isNumberRequired();
        final long startTime = System.nanoTime();
        // Computed before the request, so a number that has had a code sent before is labeled
        // repeated even if this send later fails; failed sends never add the number.
        final String label = otpSentMap.containsKey(number) ? "repeated" : "first_time";
        AnalyticsTracker.getInstance().trackEventWithLabel("client_signup",
                "issue_otp_request", label);
        AnalyticsEvent analyticsEvent = new AnalyticsEvent("issue_otp_request")
                .addAnalyticsParameter("label", label);
        MedusaAnalyticsTracker.getInstance().enqueueEvent(analyticsEvent);

        // The client reports both failure and timeout through onError; handleOtpFailure tells them
        // apart by the exception type.
        zeusProteusClient.requestOtp(guid, isNumberRequired ? number : null,
                isNumberRequired, new ICallback<Void, Exception>() {
                    @Override
                    public void onError(Exception result) {
                        handleOtpFailure(result);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        handleOtpSent(result);
                    }

                    public void handleOtpSent(Void result) {
                        long now = System.nanoTime();
                        // Elapsed nanoseconds: the legacy tracker receives the value as is, while
                        // the responsiveness event divides by 1000000 to get milliseconds, so
                        // 250000000 ns becomes 250.
                        long timeTaken = now - startTime;
                        AnalyticsTracker.getInstance().trackTiming("client_signup",
                                "initiate_otp_time", label, timeTaken);
                        MedusaAnalyticsTracker.getInstance().enqueueEvent(new ResponsivenessEvent
                                ("issue_otp_time", timeTaken / 1000000L));
                        // Recorded before completing the callback, so isVerified and the next
                        // label already reflect this send.
                        otpSentMap.put(number, now);
                        cb.complete(null);
                    }

                    public void handleOtpFailure(Exception result) {
                        AnalyticsTracker.getInstance().trackEventWithLabel("client_signup",
                                "issue_otp_failed", label);
                        AnalyticsEvent analyticsEvent = new AnalyticsEvent("issue_otp_failed")
                                .addAnalyticsParameter("label", label);
                        MedusaAnalyticsTracker.getInstance().enqueueEvent(analyticsEvent);
                        // A TimeoutException becomes timeOut and every other exception becomes
                        // fail, giving the caller's future a distinct message.
                        if (result instanceof TimeoutException) {
                            cb.timeOut();
                        } else {
                            cb.fail();
                        }
                    }
                });
    }

    @Override
    public boolean isVerified(PhoneNumber number) {
        return otpSentMap.containsKey(number);
    }

    @Override
    public ListenableFuture<String> completeVerification(String guid, String otp, String deviceId,
                                                         PhoneNumber verifyingNumber) {
        final SettableFuture<String> future = SettableFuture.create();
        final long startTime = System.nanoTime();
        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup",
                "initiate_otp_authentication");
        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("initiate_otp_authentication"));
        WiccaLogger.debug(LOG_TAG, "fetching token for guid:{}, OTP:{}, deviceId:{}", guid, otp,
                deviceId);
        // The OTP occupies the slot the missed-call flow uses for the session id, with the flag
        // set to false.
        zeusProteusClient.authenticate(guid, otp, deviceId, false,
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
                        WiccaLogger.debug(LOG_TAG, "Successfully authenticated via OTP");
                        // The future is set before timing is reported, so the caller may continue
                        // while analytics are still being recorded.
                        future.set(token);
                        long timeTaken = System.nanoTime() - startTime;
                        AnalyticsTracker.getInstance().trackTimingWithoutLabel
                                ("client_signup", "otp_authentication_time",
                                        timeTaken);
                        MedusaAnalyticsTracker.getInstance().enqueueEvent(new ResponsivenessEvent
                                ("otp_authentication_time", timeTaken / 1000000L));
                    }

                    public void onAuthFailure(ZeusProteusClient.AuthenticateCallFailureReason result) {
                        // Each of these reasons maps to its own exception type, so callers can
                        // react by catching it.
                        switch (result) {
                            case invalid_session:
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
                        }
                        // Failure analytics are sent after the switch, whatever the reason.
                        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup",
                                "otp_authentication_failed");
                        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent
                                ("otp_authentication_failed"));
                    }
                });
        return future;
    }

    @Override
    public ListenableFuture<Void> sendVerificationCode(Context context, PhoneNumber number) {
        // No call is placed in this flow, so this step completes at once with null.
        return Futures.immediateFuture(null);
    }

    @Override
    public boolean isRateLimited(PhoneNumber number) {
        return false;
    }
}
