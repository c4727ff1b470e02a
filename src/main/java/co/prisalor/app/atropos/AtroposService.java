/*
 * Places outgoing calls through a callback service, over the authorized stream connection or over
 * HTTP, and tracks each request until a callback arrives from a pool number. Each initiation
 * pushes a CallRequest onto a persisted stack. A callback pops the newest request, moves it into a
 * persisted set of successful requests to be acknowledged to the server, and reports everything
 * still on the stack as failed. The constructor restores both collections from the key-value store
 * and drops requests older than ten minutes. start must run before any method that uses the
 * client, which is null until then.
 */
package co.prisalor.app.atropos;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.atropos.AtroposClient;
import co.prisalor.atropos.CallLog;
import co.prisalor.atropos.CallQualityFeedback;
import co.prisalor.atropos.CallRequest;
import co.prisalor.atropos.exceptions.AtroposException;
import co.prisalor.atropos.exceptions.CallInProgressException;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.atropos.exceptions.InsufficientCapacityException;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UniqueIdUtils;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.collect.Lists;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AtroposService implements PostAuthInitializedService {
    private static final String LOG_TAG = AtroposService.class.getSimpleName();
    /**
     * Seconds, used by both initiation paths: a scheduled timer on the stream path and
     * FutureUtils.withTimeout on the HTTP path.
     */
    private static final long TIME_OUT_DURATION_FOR_INITIATE_CALL = 15L;
    private static final long TIME_OUT_DURATION_FOR_CALL_HISTORY_FETCH = 30L;
    /**
     * 10 minutes is 600,000,000,000 ns; a restored pending request older than this is reported as
     * a failed callback at construction.
     */
    private static final long CALL_BACK_TIMEOUT_IN_NANO_SECONDS = TimeUnit.NANOSECONDS.convert(10, TimeUnit.MINUTES);
    private static final String PENDING_CALL_REQUESTS = "pending_call_requests_v2";
    private static final String SUCCESSFUL_CALL_REQUESTS = "successful_call_requests_v2";
    /**
     * Only ever stored as true, so a false answer is fetched from the server again on every call.
     */
    private static final String IS_FIRST_CALL_MADE = "is_first_call_made";

    private final ZeusService zeusService;
    private final OnboardingService onboardingService;
    private final ConManService conManService;
    private final ConfundoService confundoService;
    private final ConnectionService connectionService;
    private final JsonKVStore store;

    /**
     * Newest request on top, and the stack is written back to the store after each change, so it
     * survives restarts.
     */
    private Stack<CallRequest> pendingRequestStack;
    /**
     * Guarded by synchronizing on the set itself, because acknowledgement callbacks remove entries
     * while other code adds to it or copies it.
     */
    private Set<CallRequest> successfulCallRequests;
    private AtroposClient atroposClient;

    /**
     * Fired with null each time a callback from a pool number matches a pending request.
     */
    public final Event<Void> callbackReceivedEvent = new Event<>("call_received");

    public AtroposService(ZeusService zeusService,
                          OnboardingService onboardingService,
                          ConManService conManService,
                          ConfundoService confundoService,
                          ConnectionService connectionService,
                          JsonKVStore store) {
        this.zeusService = zeusService;
        this.onboardingService = onboardingService;
        this.conManService = conManService;
        this.confundoService = confundoService;
        this.connectionService = connectionService;
        this.store = store;
        // When nothing is stored yet, the null result falls back to an empty collection.
        pendingRequestStack = store.getObject(PENDING_CALL_REQUESTS, new TypeToken<Stack<CallRequest>>(){}.getType());
        if (pendingRequestStack == null) {
            pendingRequestStack = new Stack<>();
        }
        successfulCallRequests = store.getObject(SUCCESSFUL_CALL_REQUESTS, new TypeToken<HashSet<CallRequest>>(){}.getType());
        if (successfulCallRequests == null) {
            successfulCallRequests = new HashSet<>();
        }

        // Drops and reports stored requests past the callback timeout so that a stale request
        // cannot be matched to a later callback.
        retryPendingRequests();
    }

    @Override
    public void start() {
        String host = AppConfig.getProperty("protocol.secure") + zeusService.getProteusEndpoint() + AppConfig.getProperty("endpoint.suffix.atropos");

        // Basic-auth credentials come from the profile: the token is the user name and the GUID
        // the password; note the client constructor takes the password before the user name.
        String basicAuthUsername = zeusService.getProfile().getToken();
        String basicAuthPassword = zeusService.getProfile().getGuid();

        atroposClient = new AtroposClient(connectionService.getStreamClient(),
                MessageHandler.getInstance(),
                host,
                basicAuthPassword,
                basicAuthUsername);

        final StreamClientUtils client = StreamClientUtils.getInstance();
        // Both tasks are handed to the stream client to run on its authorized runs, so
        // unacknowledged successful requests are resent and the first-call flag is refreshed.
        client.runRepeatedWhenAuthorized(this::resendSuccessfulRequests);
        client.runRepeatedWhenAuthorized(this::checkFirstCall);

        atroposClient.onIncomingRingoCall.addHandler(this::onIncomingCall);
    }

    private void onIncomingCall(Void o) {
        WiccaLogger.debug(LOG_TAG, "Received incoming call packet, forcing CLI update");
        confundoService.syncCallerIds();
    }

    /**
     * Records the pending request at once, then sends only when the stream is authorized. A
     * 15-second timer fails the returned future with a TimeoutException if no answer has arrived,
     * and cancels the send if it has not yet started. A timeout does not remove the pending
     * request, so a later callback can still match it.
     */
    public ListenableFuture<AtroposClient.CallDetailsResponse> initiateCallThroughAtropos(final List<PhoneNumber> numbers) {
        // A 120-character random id that links the pending request, the server request and the
        // analytics events.
        final String callId = UniqueIdUtils.randomString(120);

        // Lists.transform gives a lazy view, so the numbers are formatted whenever the list is
        // read, for example when the stack is serialized.
        List<String> formattedNumbers = Lists.transform(numbers, PhoneNumber::getFormattedNumber);
        addPendingRequest(new CallRequest(callId, formattedNumbers, System.nanoTime()));
        final long requestTime = System.nanoTime();
        final SettableFuture<AtroposClient.CallDetailsResponse> future = SettableFuture.create();

        // Wrapped in a FutureTask so the timeout can cancel it; cancel(false) only stops a task
        // that has not begun running.
        final FutureTask<Void> task = new FutureTask<>(() -> {
            sendAtroposCall(numbers, callId, future, requestTime);
        }, null);

        final StreamClientUtils client = StreamClientUtils.getInstance();
        client.runOnceWhenAuthorized(task);

        ExecutorUtils.scheduleOnBackgroundPool(() -> {
            onCallTimeout(future, task, callId);
        }, TIME_OUT_DURATION_FOR_INITIATE_CALL, TimeUnit.SECONDS);

        return future;
    }

    private void sendAtroposCall(List<PhoneNumber> numbers,
                                 String callId,
                                 SettableFuture<AtroposClient.CallDetailsResponse> future,
                                 long requestTime) {
        // On this path the profile address is sent as the token and the GUID as the user id.
        final String token = zeusService.getProfile().getAddress();
        final String userId = zeusService.getProfile().getGuid();
        final PhoneNumber fromNumber = zeusService.getProfile().getActiveNumber();
        ListenableFuture<AtroposClient.CallDetailsResponse> initiateCallFuture;
        // Exactly one number makes a direct call; any other count, including an empty list, takes
        // the conference branch.
        if (numbers.size() == 1) {
            PhoneNumber toNumber = numbers.get(0);
            toNumber = normalizeNumber(toNumber);
            initiateCallFuture = atroposClient.initiateCall(userId, token, callId, fromNumber, toNumber);
        } else {
            List<PhoneNumber> toNumbers = Lists.transform(numbers, AtroposService::normalizeNumber);
            initiateCallFuture = atroposClient.initiateConfCall(userId, token, callId, fromNumber, toNumbers);
        }

        // The "door" label tags this stream path in the response-time analytics.
        Futures.addCallback(initiateCallFuture, createCallCallback(callId, future, requestTime, "door"));
    }

    private void onCallTimeout(SettableFuture<AtroposClient.CallDetailsResponse> future,
                               FutureTask<Void> task,
                               String callId) {
        // A future already completed by success or failure is left alone; otherwise the response
        // time is reported as Integer.MAX_VALUE milliseconds.
        if (!future.isDone()) {
            future.setException(new TimeoutException("Operation timed out"));
            task.cancel(false);
            reportResponseTime(callId, "door", Integer.MAX_VALUE);
        }
    }

    /**
     * HTTP variant: sends immediately on the caller's thread without waiting for authorization,
     * and passes only the GUID as the token. The 15-second limit comes from
     * FutureUtils.withTimeout, and the result is forwarded into a separate future by the shared
     * callback with the "proteus" label.
     */
    public ListenableFuture<AtroposClient.CallDetailsResponse> initiateCallThroughProteus(List<PhoneNumber> numbers) {
        final String callId = UniqueIdUtils.randomString(120);

        List<String> formattedNumbers = Lists.transform(numbers, PhoneNumber::getFormattedNumber);
        addPendingRequest(new CallRequest(callId, formattedNumbers, System.nanoTime()));

        WiccaLogger.debug(LOG_TAG, "initiateCallThroughProteus");
        final long requestTime = System.nanoTime();
        final String token = zeusService.getProfile().getGuid();
        final PhoneNumber fromNumber = zeusService.getProfile().getActiveNumber();
        final SettableFuture<AtroposClient.CallDetailsResponse> future = SettableFuture.create();
        ListenableFuture<AtroposClient.CallDetailsResponse> initiateCallFuture;
        if (numbers.size() == 1) {
            PhoneNumber toNumber = numbers.get(0);
            toNumber = normalizeNumber(toNumber);
            initiateCallFuture = atroposClient.initiateHttpCall(token, callId, fromNumber, toNumber);
        } else {
            List<PhoneNumber> toNumbers = Lists.transform(numbers, AtroposService::normalizeNumber);
            initiateCallFuture = atroposClient.initiateHttpConfCall(token, callId, fromNumber, toNumbers);
        }

        initiateCallFuture = FutureUtils.withTimeout(
                initiateCallFuture, TIME_OUT_DURATION_FOR_INITIATE_CALL, TimeUnit.SECONDS);

        Futures.addCallback(initiateCallFuture, createCallCallback(callId, future, requestTime, "proteus"));

        return future;
    }

    /**
     * Acts only when the caller is a pool number and a request is pending. For example, with A, B
     * and C pushed in that order, a callback marks C successful and reports B and A as failed,
     * leaving the stack empty.
     */
    public void onCallbackReceived(PhoneNumber number) {
        List<PhoneNumber> conManNumbers = conManService.getPoolNumbers();
        boolean isPendingRequestPresent = !pendingRequestStack.isEmpty();
        if (conManNumbers.contains(number) && isPendingRequestPresent) {
            callbackReceivedEvent.fire(null);
            final CallRequest request = pendingRequestStack.pop();
            WiccaLogger.debug(LOG_TAG, "Received callback from server. " + request);
            // The successful request is persisted before it is reported, so an acknowledgement
            // that never arrives leaves it to be resent.
            synchronized (successfulCallRequests) {
                successfulCallRequests.add(request);
                store.putObject(SUCCESSFUL_CALL_REQUESTS, successfulCallRequests);
            }

            final String userId = zeusService.getProfile().getAddress();
            final StreamClientUtils client = StreamClientUtils.getInstance();
            // When the user is not on the stream, the request stays in the successful set and is
            // sent later by resendSuccessfulRequests.
            if (client.isUserOnStream()) {
                reportSuccessfulRequest(zeusService.getProfile().getGuid(), userId, request);
            }

            // marking the requests as failed and remove all pending requests that comes after this
            final List<CallRequest> requests = new ArrayList<>();
            while (!pendingRequestStack.isEmpty()) {
                requests.add(pendingRequestStack.pop());
            }

            // The pops above are written to the store only here, once the stack is empty.
            store.putObject(PENDING_CALL_REQUESTS, pendingRequestStack);

            if (requests.size() > 0) {
                reportFailedRequests(requests);
            }
        }
    }

    /**
     * Changes the number only when the profile's country is "BR" and the number's country code is
     * 55; then the area code of the user's active number is applied as a fallback. Every other
     * number is returned unchanged.
     */
    public static PhoneNumber normalizeNumber(PhoneNumber number){
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        boolean isProfileCountryBrazil = profile.getActiveCountry().equals("BR");
        boolean isNumberCountry55 = ("+" + number.getCountryCode()).equals("+55");
        if (isProfileCountryBrazil && isNumberCountry55){
            String areaCode = PhoneNumberBoilingUtils.getAreaCode(profile.getActiveNumber());
            return PhoneNumberBoilingUtils.withAreaCodeFallback(number, areaCode);
        }
        return number;
    }

    private FutureCallback<AtroposClient.CallDetailsResponse> createCallCallback(
            final String callId,
            final SettableFuture<AtroposClient.CallDetailsResponse> initiateCallFuture,
            final long requestTime,
            final String path) {
        return new FutureCallback<AtroposClient.CallDetailsResponse>() {
            @Override
            public void onSuccess(AtroposClient.CallDetailsResponse callDetailsResponse) {
                WiccaLogger.debug(LOG_TAG, "Call initiation successful. Response: " + callDetailsResponse);
                // Completes the caller's future; the elapsed time below is converted from
                // nanoseconds to milliseconds, so 2,500,000,000 ns is reported as 2500.
                initiateCallFuture.set(callDetailsResponse);
                final long time = (System.nanoTime() - requestTime) / (long) 1e6;
                reportResponseTime(callId, path, time);
            }

            @Override
            public void onFailure(Throwable throwable) {
                WiccaLogger.debug(LOG_TAG,
                        "Call initiation failed. CallId: " + callId + ". Reason: " + throwable.getMessage());
                // Only these four failure types remove the pending request; timeouts and other
                // errors leave it on the stack, where a later callback can still match it.
                if (throwable instanceof InsufficientBalanceException ||
                        throwable instanceof CallInProgressException ||
                        throwable instanceof AtroposException ||
                        throwable instanceof InsufficientCapacityException) {
                    removePendingRequest(callId);
                }
                initiateCallFuture.setException(throwable);
            }
        };
    }

    /**
     * The requestTime parameter holds the elapsed time in milliseconds, or Integer.MAX_VALUE after
     * a timeout.
     */
    private void reportResponseTime(String callId, String path, long requestTime) {
                ResponsivenessEvent event = new ResponsivenessEvent("initiate_call_response_time", requestTime)
                        .addResponsivenessParameter("category", "client_atropos")
                        .addResponsivenessParameter("call_id", callId)
                        .addResponsivenessParameter("path", path);
        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    /**
     * Despite its name, nothing is resent: expired requests are only removed, persisted and
     * reported as failed. A ClassCastException during this pass is logged rather than thrown, so
     * construction continues.
     */
    private void retryPendingRequests() {
        try {
            final List<CallRequest> failedRequests = new ArrayList<>();
            for (CallRequest callRequest: pendingRequestStack) {
                if (System.nanoTime() - callRequest.timestamp > CALL_BACK_TIMEOUT_IN_NANO_SECONDS) {
                    failedRequests.add(callRequest);
                }
            }
            pendingRequestStack.removeAll(failedRequests);
            store.putObject(PENDING_CALL_REQUESTS, pendingRequestStack);
            reportFailedRequests(failedRequests);
        } catch (ClassCastException e) {
            WiccaLogger.error(LOG_TAG, e);
        }
    }

    /**
     * Persists after every push so that a callback received after a restart can still match the
     * request.
     */
    private void addPendingRequest(CallRequest callRequest) {
        pendingRequestStack.push(callRequest);
        store.putObject(PENDING_CALL_REQUESTS, pendingRequestStack);
    }

    /**
     * Removes every entry with the given id, and writes the stack back even when nothing matched.
     */
    private void removePendingRequest(String callId) {
        Iterator<CallRequest> iterator = pendingRequestStack.iterator();
        while (iterator.hasNext()) {
            CallRequest callRequest = iterator.next();
            if (callRequest.id.equals(callId)) {
                iterator.remove();
            }
        }
        store.putObject(PENDING_CALL_REQUESTS, pendingRequestStack);
    }

    /**
     * One analytics event per request, carrying its id and its original nanoTime timestamp; an
     * empty list only logs a count of 0.
     */
    private void reportFailedRequests(List<CallRequest> requests) {
        WiccaLogger.debug(LOG_TAG, "Reporting failed call requests: [" + requests.size() + "]");
        for (CallRequest callRequest : requests) {
            WiccaLogger.debug(LOG_TAG, callRequest.toString());
            AnalyticsEvent event = new AnalyticsEvent("client_atropos", "callback_failure")
                    .addAnalyticsParameter("call_id", callRequest.id)
                    .addAnalyticsParameter("timestamp", callRequest.timestamp);
            MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
        }
    }

    /* package */ final void resendSuccessfulRequests() {
        // Sends an acknowledgement for every entry in a snapshot of the set, with the GUID as user
        // id and the address as token. An entry stays until its own acknowledgement succeeds, so
        // an entry can be sent again on each run until the server accepts it.
        final String userId = zeusService.getProfile().getGuid();
        final String token = zeusService.getProfile().getAddress();
        final List<CallRequest> requests;
        synchronized (successfulCallRequests) {
            requests = new ArrayList<>(successfulCallRequests);
        }
        for (final CallRequest callRequest : requests) {
            reportSuccessfulRequest(userId, token, callRequest);
        }
    }

    private void reportSuccessfulRequest(String userId,
                                         String token,
                                         final CallRequest callRequest) {
        WiccaLogger.debug(LOG_TAG, "Reporting successful call request: " + callRequest.toString());
        // A failed acknowledgement is ignored, leaving the entry in the set for the next resend.
        final ListenableFuture<Void> future = atroposClient.reportCallbackReceived(userId, token, callRequest.id);
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                WiccaLogger.debug(LOG_TAG, "Reported successfully");
                // resendSuccessfulRequests iterates over a copy, so the set may be changed here
                // at any time.
                synchronized (successfulCallRequests) {
                    successfulCallRequests.remove(callRequest);
                    store.putObject(SUCCESSFUL_CALL_REQUESTS, successfulCallRequests);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    /**
     * The calls made to the number, newest first; fails after 30 seconds without an answer.
     */
    public ListenableFuture<List<CallLog>> getCallHistory(PhoneNumber number) {
        String userId = zeusService.getProfile().getGuid();
        String token = zeusService.getProfile().getAddress();
        // The number goes through the Brazilian area-code normalization before the lookup.
        ListenableFuture<List<CallLog>> future = atroposClient.getCallHistory(userId, token, normalizeNumber(number));
        return FutureUtils.withTimeout(future, TIME_OUT_DURATION_FOR_CALL_HISTORY_FETCH, TimeUnit.SECONDS);
    }

    public ListenableFuture<Void> postFeedback(String callId, CallQualityFeedback feedback) {
        String userId = zeusService.getProfile().getGuid();
        String token = zeusService.getProfile().getAddress();
        // Returns the client's future unchanged, with no timeout added, unlike the other server
        // requests.
        return atroposClient.postFeedback(userId, token, callId, feedback);
    }

    public ListenableFuture<Boolean> checkFirstCall() {
        String userId = zeusService.getProfile().getGuid();
        String token = zeusService.getProfile().getAddress();
        ListenableFuture<Boolean> isFirstCallFuture;
        // Only a stored true short-circuits the server request, because the callback below stores
        // the flag only when the answer is true.
        if (store.contains(IS_FIRST_CALL_MADE)) {
            isFirstCallFuture = Futures.immediateFuture(store.getBoolean(IS_FIRST_CALL_MADE));
        } else {
            final ListenableFuture<String> callFuture = atroposClient.getNumberOfCalls(userId, token);
            // A server answer of "zero" becomes false; any other string becomes true.
            isFirstCallFuture = Futures.transform(callFuture, AtroposService::isNotZeroString);
            Futures.addCallback(isFirstCallFuture, new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean firstCall) {
                    if (firstCall) {
                        store.putBoolean(IS_FIRST_CALL_MADE, true);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
        }
        return isFirstCallFuture;
    }

    /**
     * Returns true for null and for any string other than "zero".
     */
    private static Boolean isNotZeroString(String s) {
        return !"zero".equals(s);
    }
}
