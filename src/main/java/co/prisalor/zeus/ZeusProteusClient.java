/*
 * Wraps a Retrofit service for a profile and phone-verification backend: each public method builds
 * a Gson-serialized request object, subscribes to the matching RxJava Observable on the io
 * scheduler, and reports the outcome through a Guava SettableFuture or an ICallback. The
 * constructor registers a PhoneNumber type adapter on the shared GsonBuilder and stores a
 * device-info header before setEndpoint creates the service, so both take part in every request.
 * Public calls return at once, and no observeOn is applied, so futures and callbacks complete on
 * the background thread that ran the request. In most methods a SocketTimeoutException is turned
 * into a TimeoutException, or the timeout failure reason, so callers can tell it apart from other
 * errors.
 */
package co.prisalor.zeus;

import android.content.Context;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.DeviceInfoUtil;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.RetrofitUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import retrofit.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ZeusProteusClient {
    private static final String LOG_TAG = ZeusProteusClient.class.getSimpleName();
    /**
     * Header name under which the device info string goes out with every request made by the
     * service.
     */
    private static final String UA_INFO = "X-UA-Info";
    /**
     * Timeout value handed to RetrofitUtils each time the service is built.
     */
    private static final int TIMEOUT_VALUE_IN_SECONDS = 15;

    /**
     * Filled once in the constructor and passed unchanged to RetrofitUtils on every setEndpoint
     * call, so the header survives endpoint changes.
     */
    private final HashMap<String, String> headers = new HashMap<>();
    /**
     * Kept as a builder rather than a built Gson so that each setEndpoint call can create a fresh
     * Gson that still carries the PhoneNumber adapter.
     */
    private GsonBuilder builder = new GsonBuilder();

    /**
     * Replaced by setEndpoint; every request method reads it when called, so requests started
     * after an endpoint change go to the new endpoint.
     */
    private ZeusProteusApi zeusProteusApi;

    public ZeusProteusClient(Context context, String endpoint) {
        // nullSafe makes Gson write and read JSON null for a null PhoneNumber without calling the
        // adapter. This must run before setEndpoint, because the Gson it creates only knows
        // adapters registered by then.
        this.builder.registerTypeAdapter(PhoneNumber.class, new PhoneNumberAdapter().nullSafe());
        // Stored before setEndpoint, since the map is handed over when the service is created.
        headers.put(UA_INFO, DeviceInfoUtil.getDeviceInfo(context));
        setEndpoint(endpoint);
    }

    public void setEndpoint(String endpoint) {
        WiccaLogger.debug(LOG_TAG, "Initializing with endpoint: " + endpoint);
        // Rebuilds the whole service against the new base endpoint with the same headers, timeout
        // and Gson settings; it can be called again later to switch endpoints.
        zeusProteusApi = RetrofitUtils.createServiceWithGson(ZeusProteusApi.class, endpoint,
                                 TIMEOUT_VALUE_IN_SECONDS, LOG_TAG, headers, builder.create());
    }

    /**
     * mobile must be non-null, because the request builder calls getFullNumber on it. The name
     * and email are sent as given, even when null.
     */
    public ListenableFuture<ZeusUserProfile> createProfile(PhoneNumber mobile, String firstName, String lastName, String email) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        ProfileCreationRequest request = buildProfileCreationRequest(mobile, firstName, lastName, email);
        // profileCallback converts the ProfileResponse into a ZeusUserProfile and completes the
        // future, or fails it with a TimeoutException or wrapped Exception.
        this.zeusProteusApi.getOrCreateProfile(request).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * Sends the token as a query parameter of a GET request; the future completes through
     * profileCallback like createProfile.
     */
    public ListenableFuture<ZeusUserProfile> getProfile(String token) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        zeusProteusApi.getProfile(token).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * Asks the server to send a one-time code to msisdnToVerify; a null number is sent as a null
     * mobile field. shouldUpdate goes out as the update flag of the request. The callback gets
     * onSuccess(null) from onNext, or onError with a TimeoutException for a socket timeout and a
     * wrapped Exception otherwise.
     */
    public void requestOtp(String token, PhoneNumber msisdnToVerify, boolean shouldUpdate, final ICallback<Void, Exception> callback) {
        String mobileNumber = (msisdnToVerify == null ? null : msisdnToVerify.getFullNumber());
        final VerificationRequest request = new VerificationRequest(token, mobileNumber, shouldUpdate);

        this.zeusProteusApi.issueOtp(request).subscribeOn
                (Schedulers.io()).subscribe(new Subscriber<Void>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    callback.onError(new TimeoutException());
                } else {
                    callback.onError(new Exception(e));
                }
            }

            // Empty because success is reported from onNext; a stream that completes without
            // onNext never calls the callback.
            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Void o) {
                handleResult(o);
            }

            private void handleResult(Void result) {
                callback.onSuccess(null /*no error*/);
            }
        });
    }

    /**
     * Starts a missed-call verification session for mobile. The future receives the
     * SessionInitiatedResponse, with its session id, expiry values and mapping number, or fails
     * with a TimeoutException for a socket timeout and a wrapped Exception for any other error.
     */
    public ListenableFuture<SessionInitiatedResponse> startMissedCallVerification(String accessToken,
                                                                 PhoneNumber mobile,
                                                                 boolean markVerified) {
        final SettableFuture<SessionInitiatedResponse> future = SettableFuture.create();

        String mobileNumber = (mobile == null ? null : mobile.getFullNumber());
        // Reuses the VerificationRequest type of requestOtp, with markVerified carried in its
        // update field.
        final VerificationRequest request = new VerificationRequest(accessToken, mobileNumber, markVerified);


        this.zeusProteusApi.makeMissedCallVerificationSession(request)
                .subscribeOn(Schedulers.io()).subscribe(new Subscriber<SessionInitiatedResponse>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    future.setException(new TimeoutException());
                } else {
                    future.setException(new Exception(e));
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(SessionInitiatedResponse sessionInitiatedResponse) {
                handleResult(sessionInitiatedResponse);
            }

            private void handleResult(SessionInitiatedResponse result) {
                future.set(result);
            }
        });

        return future;
    }

    /**
     * Failure reasons given to authenticate's callback: timeout comes from a
     * SocketTimeoutException, other from any other transport error or an unmatched HTTP status,
     * and the rest from specific status codes in handleResponse.
     */
    public enum AuthenticateCallFailureReason {
        unverified_session,
        invalid_session,
        other,
        timeout,
        abuse_attempted
    }


    /**
     * Exchanges either a missed-call session id or an OTP for an auth token. isSessionId decides
     * which AuthenticationRequest field receives otpOrSessionId, and the other field is left null.
     * The mobile argument goes out in the guid field.
     */
    public void authenticate(String mobile, String otpOrSessionId, String deviceId,
                             boolean isSessionId, final ICallback<String,AuthenticateCallFailureReason> callback) {
        AuthenticationRequest request;
        if (isSessionId) {
            request = new AuthenticationRequest(mobile, otpOrSessionId, null, deviceId);
        } else {
            request = new AuthenticationRequest(mobile, null, otpOrSessionId, deviceId);
        }

        // The observable yields the whole Response, so non-2xx replies reach onNext with their
        // status code and can be mapped to reasons instead of arriving as plain errors.
        this.zeusProteusApi
                .fetchAuthToken(request).subscribeOn
                (Schedulers.io()).subscribe(new Subscriber<Response<AuthToken>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    callback.onError(AuthenticateCallFailureReason.timeout);
                } else {
                    callback.onError(AuthenticateCallFailureReason.other);
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Response<AuthToken> o) {
                handleResponse(o);
            }

            private void handleResponse(Response<AuthToken> response) {
                // For example, a 401 reply yields unverified_session and a 500 yields other; only
                // a 200 leads to onSuccess, with the token read from the parsed body.
                switch (response.code()) {
                    case 200:
                        callback.onSuccess(response.body().token);
                        break;
                    case 404:
                    case 400:
                        callback.onError(AuthenticateCallFailureReason.invalid_session);
                        break;
                    case 401:
                        callback.onError(AuthenticateCallFailureReason.unverified_session);
                        break;
                    case 403:
                        callback.onError(AuthenticateCallFailureReason.abuse_attempted);
                        break;
                    default:
                        callback.onError(AuthenticateCallFailureReason.other);
                        break;
                }
            }
        });
    }

    /**
     * contacts must be non-null and free of null entries, because InviteRequest iterates them and
     * calls getFullNumber on each.
     */
    public void invite(String token, Set<PhoneNumber> contacts, final ICallback<Void,Exception> callback) {
        // InviteRequest turns each contact into its full number, so two PhoneNumber objects with
        // the same full number become a single invitee.
        final InviteRequest request = new InviteRequest(token, contacts);

        this.zeusProteusApi.invite(request).subscribeOn
                (Schedulers.io()).subscribe(new Subscriber<Void>() {
            @Override
            public void onError(Throwable e) {
                // Every error, a socket timeout included, is logged and passed on wrapped in a
                // plain Exception.
                WiccaLogger.debug(LOG_TAG, e.toString());
                callback.onError(new Exception(e));
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Void aVoid) {
                handleResult(aVoid);
            }

            private void handleResult(Void aVoid) {
                callback.onSuccess(null /*no error*/);
            }
        });
    }

    /**
     * Only non-null arguments end up in the request (see buildUpdateProfileRequest). Passing email
     * and oldEmail together adds the new address and deletes the old one in a single call.
     */
    public ListenableFuture<ZeusUserProfile> updateProfile(String token, String firstName, String lastName, String email, String oldEmail) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        UpdateProfileRequest request = buildUpdateProfileRequest(token, firstName, lastName, email, oldEmail);
        this.zeusProteusApi.updateProfile(request).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * Always sends markPrimary as true, with the token both as a query parameter and in the body.
     * The mobile is written as JSON through the registered PhoneNumber adapter, not as a string.
     */
    public ListenableFuture<ZeusUserProfile> updateMobileState(String token, PhoneNumber mobile) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        UpdateMobileStateRequest request = new UpdateMobileStateRequest(token, mobile, true);
        this.zeusProteusApi.updateMobileState(token, request).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * Goes through the updateProfile endpoint with msisdn in addedMobiles and the given sessionId
     * and otp attached to the same request.
     */
    public ListenableFuture<ZeusUserProfile> addMobile(String accessToken, PhoneNumber msisdn, String sessionId, String otp) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        UpdateProfileRequest request = buildAddMobileRequest(accessToken, msisdn, sessionId, otp);
        this.zeusProteusApi.updateProfile(request).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * Also uses the updateProfile endpoint, with msisdn in deletedMobiles and no session id or
     * OTP.
     */
    public ListenableFuture<ZeusUserProfile> removeMobile(String accessToken, PhoneNumber msisdn) {
        final SettableFuture<ZeusUserProfile> future = SettableFuture.create();

        UpdateProfileRequest request = buildRemoveMobileRequest(accessToken, msisdn);
        this.zeusProteusApi.updateProfile(request).subscribeOn
                (Schedulers.io()).subscribe
                (profileCallback(future));

        return future;
    }

    /**
     * msisdn must be non-null because getFullNumber is called on it directly. The future gets null
     * for a 404 and response.body() for any other status; Retrofit leaves the body null for
     * unsuccessful responses, so a 500 also yields null.
     */
    public ListenableFuture<AccountFoundResponse> findAccount(PhoneNumber msisdn) {
        final SettableFuture<AccountFoundResponse> future = SettableFuture.create();

        this.zeusProteusApi.isPrimary(msisdn.getFullNumber()).subscribeOn
                (Schedulers.io()).subscribe(new Subscriber<Response<AccountFoundResponse>>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    future.setException(new TimeoutException());
                } else {
                    future.setException(new Exception(e));
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(Response<AccountFoundResponse> o) {
                handleResponse(o);
            }

            private void handleResponse(Response<AccountFoundResponse> response) {
                if (response.code() == 404) {
                    //Account not found
                    future.set(null);
                } else {
                    future.set(response.body());
                }
            }
        });

        return future;
    }

    /**
     * One subscriber type for every call that returns a ProfileResponse, so all profile futures
     * share the same success and timeout handling.
     */
    private Subscriber<ProfileResponse> profileCallback(final SettableFuture<ZeusUserProfile> future) {
        return new Subscriber<ProfileResponse>() {
            @Override
            public void onError(Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    future.setException(new TimeoutException());
                } else {
                    future.setException(new Exception(e));
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(ProfileResponse response) {
                handleResponse(response);
            }

            private void handleResponse(ProfileResponse response) {
                future.set(response.toUserProfile());
            }
        };
    }

    /// Helpers
    private static ProfileCreationRequest buildProfileCreationRequest(PhoneNumber mobile, String firstName, String lastName, String email) {
        Name name = new Name(firstName, lastName);
        String[] emails = new String[] {email};
        // One-element arrays are always sent, so a null email is serialized as [null] inside
        // emails rather than left out.
        String[] mobiles = new String[] {mobile.getFullNumber()};
        return new ProfileCreationRequest(name, mobiles, emails);
    }

    private static UpdateProfileRequest buildAddMobileRequest(String token, PhoneNumber mobile, String sessionId, String otp) {
        List<String> addedMobiles = new ArrayList<>();
        // Adding and removing mobiles uses getFormattedNumber ("+CC-NNN"), while OTP, invite and lookup
        // requests use getFullNumber ("+CCNNN"). The two formats are not interchangeable.
        addedMobiles.add(mobile.getFormattedNumber());

        // Only addedMobiles, sessionId and otp are set; the other fields stay null and are left
        // out of the JSON.
        return new UpdateProfileRequest
                (token, null, null, null, addedMobiles, null, sessionId, otp);
    }

    private static UpdateProfileRequest buildRemoveMobileRequest(String accessToken, PhoneNumber msisdn) {
        List<String> removedMobiles = new ArrayList<>();
        removedMobiles.add(msisdn.getFormattedNumber());

        return new UpdateProfileRequest
                (accessToken, null, null, null, null, removedMobiles, null, null);
    }

    private static UpdateProfileRequest buildUpdateProfileRequest(String token, String firstName, String lastName, String email, String oldEmail) {
        // name stays null when both parts are null, so no name field is sent; if only one part is
        // given, Name carries the other as null.
        Name name = null;
        if (firstName != null || lastName != null) {
            name = new Name(firstName, lastName);
        }
        List<String> addedEmails = null;
        if (email != null) {
            addedEmails = new ArrayList<>();
            addedEmails.add(email);
        }
        List<String> removeEmails = null;
        if (oldEmail != null) {
            removeEmails = new ArrayList<>();
            removeEmails.add(oldEmail);
        }

        return new UpdateProfileRequest
                (token, name, addedEmails, removeEmails, null, null, null, null);
    }

    /**
     * Written as a firstName and lastName object in requests and also read back from profile
     * responses.
     */
    private static class Name {
        private Name(String firstName, String lastName) {
            this.firstName = firstName;
            this.lastName = lastName;
        }
        @SerializedName("firstName")
        private final String firstName;
        @SerializedName("lastName")
        private final String lastName;
    }

    /**
     * toUserProfile copies only the address into the profile.
     */
    private static class Email {
        @SerializedName("email")
        private String email;
        @SerializedName("isVerified")
        private boolean isVerified;
    }

    /**
     * toUserProfile builds a PhoneNumber from countryCode and mobile and uses isPrimary to choose
     * the profile's primary mobile.
     */
    private static class MobileNumber {
        @SerializedName("countryCode")
        public String countryCode;
        @SerializedName("mobile")
        public String mobile;
        @SerializedName("isVerified")
        public boolean isVerified;
        @SerializedName("isPrimary")
        public boolean isPrimary;
    }

    private static class ProfileCreationRequest {
        private ProfileCreationRequest(Name name, String[] mobiles, String[] emails) {
            this.mobiles = mobiles;
            this.emails = emails;
            this.name = name;
        }
        @SerializedName("mobiles")
        private final String[] mobiles;
        @SerializedName("emails")
        private final String[] emails;
        @SerializedName("name")
        private final Name name;
    }

    /**
     * guid holds the token passed by requestOtp or startMissedCallVerification.
     */
    private static class VerificationRequest {
        private VerificationRequest(String guid, String mobile, boolean update) {
            this.guid = guid;
            this.mobile = mobile;
            this.update = update;
        }
        @SerializedName("guid")
        private final String guid;
        @SerializedName("mobile")
        private String mobile;
        @SerializedName("update")
        private boolean update = false;
    }

    private static class AuthenticationRequest {
        @SerializedName("guid")
        private final String guid;
        @SerializedName("sessionId")
        private final String sessionId;
        /**
         * The OTP goes out under the JSON key password.
         */
        @SerializedName("password")
        private final String otp;
        @SerializedName("deviceId")
        private final String deviceId;

        private AuthenticationRequest(String guid, String sessionId, String otp, String deviceId) {
            this.guid = guid;
            this.sessionId = sessionId;
            this.otp = otp;
            this.deviceId = deviceId;
        }
    }

    private static class AuthToken {
        @SerializedName("token")
        private String token;
    }

    private static class InviteRequest {
        @SerializedName("token")
        private final String token;
        @SerializedName("inviteeMobiles")
        private final Set<String> inviteeMobiles;

        private InviteRequest(String accessToken, Set<PhoneNumber> phoneNumbers) {
            this.token = accessToken;

            // A HashSet, so identical full numbers collapse to one entry and the JSON array order
            // is not defined.
            Set<String> inviteeMobiles = new HashSet<>();
            for (PhoneNumber num : phoneNumbers) {
                inviteeMobiles.add(num.getFullNumber());
            }
            this.inviteeMobiles = inviteeMobiles;
        }
    }

    private static class UpdateMobileStateRequest {
        @SerializedName("token")
        private final String token;
        @SerializedName("mobile")
        private final PhoneNumber mobile;
        @SerializedName("markPrimary")
        private final boolean markPrimary;

        public UpdateMobileStateRequest(String accessToken, PhoneNumber msisdn, boolean primary) {
            this.token = accessToken;
            this.mobile = msisdn;
            this.markPrimary = primary;
        }
    }

    private static class UpdateProfileRequest {

        /**
         * Positional constructor; each builder passes null for every part it does not change, and
         * since the builder never enables serializeNulls, Gson leaves those fields out.
         */
        private UpdateProfileRequest(String token, Name firstName, List<String> addedEmails, List<String> removeEmails, List<String> addedMobiles, List<String> removedMobiles, String sessionId, String otp) {
            this.token = token;
            this.name = firstName;
            this.newEmails = addedEmails;
            this.removedEmails = removeEmails;
            this.newMobiles = addedMobiles;
            this.removedMobiles = removedMobiles;
            this.sessionId = sessionId;
            this.otp = otp;
        }

        @SerializedName("token")
        private final String token;
        @SerializedName("name")
        private final Name name;
        @SerializedName("addedEmails")
        private final List<String> newEmails;
        @SerializedName("deletedEmails")
        private final List<String> removedEmails;

        @SerializedName("addedMobiles")
        private final List<String> newMobiles;
        @SerializedName("deletedMobiles")
        private final List<String> removedMobiles;
        @SerializedName("sessionId")
        private final String sessionId;
        @SerializedName("otp")
        private final String otp;
    }

    /**
     * Fields without SerializedName are read under their Java names; the mapping field is parsed
     * by the registered PhoneNumber adapter.
     */
    public static class SessionInitiatedResponse {
        public String sessionId;
        public long sessionExpiry;
        public long timeToExpiry;
        @SerializedName("mapping")
        public PhoneNumber mappingNumber;

        @Override
        public String toString() {
            return "SessionInitiatedResponse{" +
                    "sessionId='" + sessionId + '\'' +
                    ", sessionExpiry=" + sessionExpiry +
                    ", mappingNumber=" + mappingNumber +
                    ", timeToExpiry= " + timeToExpiry +
                    '}';
        }
    }

    /**
     * Only primaryNumber has a getter; isPrimary is parsed but not exposed outside the client.
     */
    public static class AccountFoundResponse {
        @SerializedName("primaryMobile")
        private String primaryNumber;
        @SerializedName("isPrimary")
        private boolean isPrimary;

        public String getPrimaryNumber() {
            return primaryNumber;
        }
    }

    private static class ProfileResponse {
        @SerializedName("guid")
        private String guid;
        @SerializedName("version")
        private String version;
        @SerializedName("name")
        private Name name;
        @SerializedName("imageUri")
        private String imageUri;
        @SerializedName("emails")
        private Email[] emails;
        @SerializedName("mobiles")
        private MobileNumber[] mobiles;
        @SerializedName("preferences")
        private List<Object> preferences;
        @SerializedName("preferenceMap")
        private HashMap<String, Object> preferenceMap;

        /**
         * emailList stays null when the response has no emails array, while mobileList is always a
         * list, empty when no mobiles came back. A missing name gives empty first and last names,
         * not null. If several mobiles are flagged primary the last one wins; with none flagged,
         * primaryMobile is null.
         */
        private ZeusUserProfile toUserProfile() {
            String[] emailList = null;
            if (emails != null) {
                emailList = new String[emails.length];
                for (int i = 0; i < emails.length; i++) {
                    emailList[i] = emails[i].email;
                }
            }

            List<PhoneNumber> mobileList = new ArrayList<>();
            PhoneNumber primaryMobile = null;
            if (mobiles != null) {
                for (int i = 0; i < mobiles.length; i++) {
                    mobileList.add(new PhoneNumber(mobiles[i].countryCode, mobiles[i].mobile));

                    if (mobiles[i].isPrimary) {
                        // A separate PhoneNumber object from the one added to mobileList, even
                        // though both hold the same values.
                        primaryMobile = new PhoneNumber(mobiles[i].countryCode, mobiles[i].mobile);
                    }
                }
            }

            return new ZeusUserProfile
                    (guid, version, name != null ? name.firstName : "", name != null ? name.lastName : "",
                     imageUri, emailList, mobileList, primaryMobile, preferences, preferenceMap);
        }
    }

    /**
     * Paths are relative to the endpoint given to setEndpoint; calls that return a wrapped
     * Response receive non-2xx replies in onNext instead of onError.
     */
    private interface ZeusProteusApi {
        @POST("authenticate")
        Observable<Response<AuthToken>> fetchAuthToken(@Body AuthenticationRequest request);

        @POST("getOrCreateProfile")
        Observable<ProfileResponse> getOrCreateProfile(@Body ProfileCreationRequest request);

        @POST("getOrCreateAuthenticated")
        Observable<ProfileResponse> getOrCreateAuthenticatedProfile(@Body ProfileCreationRequest request);

        @POST("updateProfile")
        Observable<ProfileResponse> updateProfile(@Body UpdateProfileRequest request);

        @GET("getProfile")
        Observable<ProfileResponse> getProfile(@Query("token") String token);

        @POST("mcSessionInitiate")
        Observable<SessionInitiatedResponse> makeMissedCallVerificationSession(@Body VerificationRequest request);

        @POST("issueOtp")
        Observable<Void> issueOtp(@Body VerificationRequest request);

        @POST("updateMobileState")
        Observable<ProfileResponse> updateMobileState(@Query("token") String token, @Body UpdateMobileStateRequest request);

        @POST("invite")
        Observable<Void> invite(@Body InviteRequest request);

        @GET("isPrimary")
        Observable<Response<AccountFoundResponse>> isPrimary(@Query("mobile") String mobile);
    }
}
