/*
 * Keeps the signed-in user's profile in memory and in a ProfileStore, and keeps it in step with
 * the server through ZeusProteusClient calls that return futures. Every local change ends in
 * updateProfile, which merges missing fields from the stored profile, saves, reloads and fires
 * userProfileUpdatedEvent; server responses reach it through applyServerProfile. The constructor
 * loads the profile and seeds the unsynced-invitee set. start must run before sendAccessToken
 * because it creates the door client; it also refreshes the endpoint, retries pending invites and
 * fetches the profile.
 */
package co.prisalor.app.zeus;

import android.content.Context;
import android.text.TextUtils;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UserInfoHelper;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.ProfileStore;
import co.prisalor.zeus.UserProfile;
import co.prisalor.zeus.ZeusDoorClient;
import co.prisalor.zeus.ZeusProteusClient;
import co.prisalor.zeus.ZeusUserProfile;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class ZeusService implements PostAuthInitializedService {
    private static final String LOG_TAG = ZeusService.class.getSimpleName();
    private static final String UNSYNCED_INVITEES = "unsynced_invitees";
    /**
     * Generic type handed to the key-value store so the stored invitee set is read back as a
     * HashSet of PhoneNumber.
     */
    private static final Type UNSYNCED_INVITEES_TYPE = new TypeToken<HashSet<PhoneNumber>>() {}.getType();

    /**
     * Fired from a background pool thread with the newly activated number's formatted string.
     */
    public final Event<String> activeNumberChangeEvent = new Event<>("ActiveNumberChanged");
    /**
     * Fired with the reloaded profile after each accepted updateProfile.
     */
    public final Event<UserProfile> userProfileUpdatedEvent = new Event<>("UserProfileUpdated");

    private final ConnectionService connectionService;
    /**
     * Null until start runs; sendAccessTokenToDoor depends on it.
     */
    private ZeusDoorClient zeusDoorClient;
    private final ZeusProteusClient zeusProteusClient;
    private final ProfileStore profileStore;
    /**
     * Store holding only the unsynced-invitee set, separate from the main store behind
     * profileStore.
     */
    private final JsonKVStore kvStore;
    /**
     * Current profile; after every save it is replaced by the copy the store returns.
     */
    private UserProfile profile;

    public ZeusService(Context context, ConnectionService connectionService, JsonKVStore kvStoreMain, JsonKVStore kvStoreUnsyncedInvites) {
        this.connectionService = connectionService;
        this.profileStore = new ProfileStore(kvStoreMain);
        this.profile = profileStore.loadProfile();
        this.kvStore = kvStoreUnsyncedInvites;

        Set<PhoneNumber> unsyncedInvitees = kvStoreUnsyncedInvites.getObject(UNSYNCED_INVITEES, UNSYNCED_INVITEES_TYPE);
        // The invitee helpers read this key without a null check, so an empty set is stored here
        // when none exists yet.
        if (unsyncedInvitees == null) {
            unsyncedInvitees = new HashSet<>();
            kvStoreUnsyncedInvites.putObject(UNSYNCED_INVITEES, unsyncedInvitees);
        }

        // Runs before the client below exists, which works because updateProfile never touches the
        // client.
        initProfile();

        // The endpoint depends on the profile's isIndia flag, so the profile must already be
        // loaded at this point.
        this.zeusProteusClient = new ZeusProteusClient(context, getZeusEndpoint());
    }

    @Override
    public void start() {
        zeusDoorClient = new ZeusDoorClient(connectionService.getStreamClient());

        // Re-read because the profile, and with it the India or global choice, may have changed
        // since construction.
        zeusProteusClient.setEndpoint(getZeusEndpoint());

        // Resends invites that failed or were never confirmed, with no callback.
        retryUnsyncedInvitees();

        loadProfile();
    }


    /**
     * Copies the active country and number into the primary fields only when no primary country is
     * stored, then persists them through updateProfile.
     */
    private void initProfile() {
        if (profile.getPrimaryCountry() == null) {
            profile.setPrimaryCountry(profile.getActiveCountry());
            profile.setPrimaryNumber(profile.getActiveNumber());
            updateProfile(profile);
        }
    }

    public ZeusProteusClient getZeusProteusClient() {
        return zeusProteusClient;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void updateProfile(final UserProfile profile) {
        // A profile with another guid is dropped without saving or firing the event; a stored
        // profile with no guid accepts any profile.
        if (isSameAccount(profile)) {
            final String primaryCountry = profile.getPrimaryCountry();
            if (primaryCountry != null) {
                // The currency is derived from the primary country and left untouched when that
                // country is null.
                profile.setCurrencyCode(UserInfoHelper.getCurrencyCode(primaryCountry));
            }

            // Fill in fields missing from the new profile with the stored values.
            if (profile.getToken() == null) {
                profile.setToken(this.profile.getToken());
            }
            if (profile.getDeviceId() == null) {
                profile.setDeviceId(this.profile.getDeviceId());
            }
            if (profile.getActiveCountry() == null) {
                profile.setActiveCountry(this.profile.getActiveCountry());
            }
            if (profile.getActiveNumber() == null) {
                profile.setActiveNumber(this.profile.getActiveNumber());
            }

            // The balance always comes from the stored profile, so it cannot be changed through
            // this method.
            profile.setBalance(this.profile.getBalance());


            profileStore.saveProfile(profile);
            // Reloading makes the field hold what the store returns rather than the caller's
            // object, and listeners receive that copy.
            this.profile = profileStore.loadProfile();
            userProfileUpdatedEvent.fire(this.profile);
        }
    }

    public void syncInvitees(final Set<PhoneNumber> numbers, final ICallback<Void, Void> cb) {
        final String token = profile.getToken();
        // Persisted before the request, so the numbers survive a failure or restart and are
        // retried by start.
        addUnsyncedInvitees(numbers);
        zeusProteusClient.invite(token, numbers, new ICallback<Void, Exception>() {
            @Override
            public void onError(Exception e) {
                handleFailure(e);
            }
            @Override
            public void onSuccess(Void v) {
                handleSuccess(v);
            }
            public void handleSuccess(Void v) {
                // Only the numbers of this request are removed; numbers added in the meantime stay
                // pending.
                removeUnsyncedInvitees(numbers);
                if (cb != null) {
                    cb.onSuccess(null);
                }
            }
            public void handleFailure(Exception e) {
                if (cb != null) {
                    // The callback receives null rather than the exception, and the numbers remain
                    // in the unsynced set.
                    cb.onError(null);
                }
            }
        });
    }


    public void sendAccessToken(final String accessToken) {
        WiccaLogger.debug(LOG_TAG, "Sending access token");
        // Deferred until the stream client is authorized; the profile fields are read when it
        // runs, not at this call.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> sendAccessTokenToDoor(accessToken));
    }

    private void sendAccessTokenToDoor(String accessToken) {
        String guid = profile.getGuid();
        String address = profile.getAddress();
        String token = profile.getToken();

        zeusDoorClient.sendProfileUpdate(guid, address, token, accessToken);
    }


    public void reloadProfile() {
        // Clears the stored profile before reloading it; no update event is fired.
        profileStore.clear();
        this.profile = profileStore.loadProfile();
    }

    public ListenableFuture<ZeusUserProfile> removeNumber(final PhoneNumber phoneNumber) {
        ListenableFuture<ZeusUserProfile> future = zeusProteusClient.removeMobile(profile.getToken(), phoneNumber);
        Futures.addCallback(future, new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile result) {
                // The number is removed locally only after the server confirms; on failure the
                // profile is unchanged and the caller sees the failure through the returned
                // future.
                profile.removeNumber(phoneNumber);
                updateProfile(profile);
            }

            @Override
            public void onFailure(Throwable t) {
            }

        });
        return future;
    }

    public ListenableFuture<Void> activateNumber(final PhoneNumber phoneNumber) {
        SettableFuture<Void> settableFuture = SettableFuture.create();
        String countryIso = "";
        try {
            // Region "ZZ" gives libphonenumber no default country, so only numbers in
            // international form parse; on failure countryIso stays empty.
            Phonenumber.PhoneNumber phoneNumberP = PhoneNumberBoilingUtils.parseNumber(phoneNumber.getFormattedNumber(),
                "ZZ");
            countryIso = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberP);
        } catch (final NumberParseException e) {}
        // A missing previous country is treated as empty, so the comparison below never sees null.
        String previousCountryIso  = profile.getActiveCountry() == null ? "" : profile.getActiveCountry();
        profile.setActiveNumber(phoneNumber);
        profile.setActiveCountry(countryIso);
        // The profile is updated synchronously; the event and dialog flag follow on a background
        // thread, and the returned future completes only after them.
        updateProfile(profile);
        final String finalCountryIso = countryIso;
        ExecutorUtils.runOnBackgroundPool(() -> onNumberActivated(phoneNumber, previousCountryIso, finalCountryIso, settableFuture));
        return settableFuture;
    }

    private void onNumberActivated(PhoneNumber phoneNumber, String previousCountryIso, String finalCountryIso,  SettableFuture<Void> settableFuture) {
        activeNumberChangeEvent.fire(phoneNumber.getFormattedNumber());
        // Countries are compared case-insensitively, and when they match the dialog flag is left
        // as it was. Example: moving from a country with call flows to one without sets the flag
        // true, and any other country change sets it false.
        if(!previousCountryIso.equalsIgnoreCase(finalCountryIso)) {
            ConfigService configService = ServiceFactory.getConfigService();
            boolean callFlowsPresentForPreviousCountry = configService.hasCallFlows(previousCountryIso);
            boolean callFlowsPresentForNewCountry = configService.hasCallFlows(finalCountryIso);
            if(callFlowsPresentForPreviousCountry && !callFlowsPresentForNewCountry) {
                KVStoreManager.getDefaultStore().putBoolean("show_domestic_not_supported_dialog", true);
            } else {
                KVStoreManager.getDefaultStore().putBoolean("show_domestic_not_supported_dialog", false);
            }
        }
        settableFuture.set(null);
    }

    public ListenableFuture<Void> updateMobileState(final PhoneNumber phoneNumber) {

        final SettableFuture<Void> future = SettableFuture.create();

        final ListenableFuture<ZeusUserProfile> profileFuture;
        // Skips the server when the number is already primary; the success path below still runs,
        // with a null result.
        if (!profile.getPrimaryNumber().equals(phoneNumber)) {
            profileFuture = zeusProteusClient.updateMobileState(profile.getToken(), phoneNumber);
        } else {
            profileFuture = Futures.immediateFuture(null);
        }

        Futures.addCallback(profileFuture, new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile result) {
                PhoneNumber oldNumber = profile.getPrimaryNumber();
                profile.setPrimaryNumber(phoneNumber);
                // Drops the previous primary number from the number list after it has been
                // replaced.
                profile.removeNumber(oldNumber);
                updateProfile(profile);
                future.set(null);
            }

            @Override
            public void onFailure(Throwable t) {
                // Callers get a fixed message; the original cause is not attached.
                future.setException(new Throwable("updateMobileState failed"));
            }

        });

        return future;
    }

    public ListenableFuture<Void> addMobile(final PhoneNumber phoneNumber, String acsTransactionId, String encodedCreq) {
        final SettableFuture<Void> future = SettableFuture.create();

        final ListenableFuture<ZeusUserProfile> addFuture;
        // Only numbers not already on the profile go to the server; known ones go straight to the
        // success path.
        if (!profile.getNumbers().contains(phoneNumber)) {
            addFuture = zeusProteusClient.addMobile(profile.getToken(), phoneNumber, acsTransactionId, encodedCreq);
        } else {
            addFuture = Futures.immediateFuture(null);
        }

        Futures.addCallback(addFuture, new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile result) {
                profile.addNumber(phoneNumber);
                updateProfile(profile);
                // Activation's own future is not awaited, so the returned future can complete
                // before the activation event fires.
                activateNumber(phoneNumber);
                future.set(null);
            }

            @Override
            public void onFailure(Throwable t) {
                future.setException(new RuntimeException("addMobile failed"));
            }

        });

        return future;
    }


    public void syncProfileWithServer() {
        final String token = profile.getToken();
        final ListenableFuture<ZeusUserProfile> profileFuture = zeusProteusClient.getProfile(token);
        Futures.addCallback(profileFuture, new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile result) {
                WiccaLogger.debug(LOG_TAG, "Stored profile: " + profile);
                WiccaLogger.debug(LOG_TAG, "Received profile: " + result);

                final String storedEmail;
                // A missing stored email becomes an empty string and only the first server email
                // is compared, so null and empty count as equal.
                if (profile.getEmail() == null) {
                    storedEmail = "";
                } else {
                    storedEmail = profile.getEmail();
                }
                final String serverEmail;
                if (result.getEmails() != null) {
                    serverEmail = result.getEmails()[0];
                } else {
                    serverEmail = "";
                }

                boolean emailChanged = !storedEmail.equals(serverEmail);
                final String storedFirstName = profile.getFirstName();
                // The stored first and last names may be null; they are compared null-safely.
                boolean firstNameChanged = !TextUtils.equals(storedFirstName, result.getFirstName());
                final String storedLastName = profile.getLastName();
                boolean lastNameChanged = !TextUtils.equals(storedLastName, result.getLastName());
                boolean userProfileChanged = firstNameChanged || lastNameChanged || emailChanged;

                // If a name or the email differs, the stored values are pushed to the server, with
                // the server's email as the old one, and the server's reply is applied afterwards.
                // Example: stored first name A and server first name B sends A.
                if (userProfileChanged) {
                    updateUserProfile(storedFirstName, storedLastName, storedEmail, serverEmail);
                } else {
                    // Nothing differs, so the server profile is applied directly.
                    applyServerProfile(result, null, null);
                }

            }
            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.error(LOG_TAG, "Unable to update profile... reason: ");
                WiccaLogger.exception(LOG_TAG, t);
            }

        });
    }

    public void loadProfile() {
        final String token = profile.getToken();
        // Without a token there is nothing to fetch, and the method does nothing.
        if (token != null) {
            final ListenableFuture<ZeusUserProfile> userProfileFuture = zeusProteusClient.getProfile(token);
            Futures.addCallback(userProfileFuture, new FutureCallback<ZeusUserProfile>() {
                @Override
                public void onSuccess(ZeusUserProfile result) {
                    // When the server has no first name but UserInfoHelper has one, the local
                    // names are sent up instead of applying the empty server copy.
                    if (TextUtils.isEmpty(result.getFirstName()) && UserInfoHelper.getFirstName() != null) {
                        updateUserProfile(UserInfoHelper.getFirstName(), UserInfoHelper.getLastName(), null, null);
                    } else {
                        applyServerProfile(result, null, null);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    WiccaLogger.error(LOG_TAG, "userProfile fetch failed");
                }
            });
        }
    }

    public ListenableFuture<Void> updateUserProfile(final String firstName, final String lastName, final String email, final String oldEmail) {
        final SettableFuture<Void> future = SettableFuture.create();
        // Uses the token at call time. On success the server's reply replaces local fields through
        // applyServerProfile; on failure the original throwable reaches the caller.
        final ListenableFuture<ZeusUserProfile> profileUpdated = zeusProteusClient.updateProfile(profile.getToken(), firstName, lastName, email, oldEmail);
        Futures.addCallback(profileUpdated, new FutureCallback<ZeusUserProfile>() {
            @Override
            public void onSuccess(ZeusUserProfile result) {
                WiccaLogger.debug(LOG_TAG, "Successfully updated user profile");
                applyServerProfile(result, null, null);
                future.set(null);
            }

            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.debug(LOG_TAG, "Unable to update user profile");
                future.setException(t);
            }
        });
        return future;
    }

    public String getProteusEndpoint() {
        // The India flag of the current profile picks which configured host is used.
        if (getProfile().isIndia()) {
            // India
            return AppConfig.getProperty("proteus.india.endpoint");
        } else {
            // Default
            return AppConfig.getProperty("proteus.global.endpoint");
        }
    }

    public String getZeusEndpoint() {
        // Joined from three configuration values: protocol, the host from getProteusEndpoint, and
        // a service suffix.
        return AppConfig.getProperty("protocol.secure") + getProteusEndpoint() + AppConfig.getProperty("endpoint.suffix.zeus");
    }

    private void addUnsyncedInvitees(Set<PhoneNumber> unsyncedInvitees) {
        Set<PhoneNumber> existingUnsyncedInvitees = kvStore.getObject(UNSYNCED_INVITEES, UNSYNCED_INVITEES_TYPE);
        // Read-modify-write of the whole stored set; it relies on the constructor having stored a
        // non-null set.
        existingUnsyncedInvitees.addAll(unsyncedInvitees);
        kvStore.putObject(UNSYNCED_INVITEES, existingUnsyncedInvitees);
    }

    private void removeUnsyncedInvitees(Set<PhoneNumber> unsyncedInvitees) {
        Set<PhoneNumber> existingUnsyncedInvitees = kvStore.getObject(UNSYNCED_INVITEES, UNSYNCED_INVITEES_TYPE);
        existingUnsyncedInvitees.removeAll(unsyncedInvitees);
        kvStore.putObject(UNSYNCED_INVITEES, existingUnsyncedInvitees);
    }

    private void retryUnsyncedInvitees() {
        Set<PhoneNumber> existingUnsyncedInvitees = kvStore.getObject(UNSYNCED_INVITEES, UNSYNCED_INVITEES_TYPE);
        if (!existingUnsyncedInvitees.isEmpty()) {
            // Called with no callback: success clears these numbers from the store, and failure
            // leaves them for the next start.
            syncInvitees(existingUnsyncedInvitees, null);
        }
    }

    private boolean isSameAccount(final UserProfile newProfile) {
        // True when no guid is stored yet; otherwise true only when the guids match.
        return (this.profile.getGuid() == null) || this.profile.getGuid().equals(newProfile.getGuid());
    }

    public void applyServerProfile(ZeusUserProfile server, PhoneNumber fallbackNumber, String fallbackEmail) {
        String appCountryIso = UserInfoHelper.getCountryCode();
        Phonenumber.PhoneNumber phoneNumberP = null;
        PhoneNumber phoneNumber = null;
        try {
            // The server's primary mobile wins, and the fallback is used only when the server has
            // none; the app country is the default region for parsing.
            phoneNumber = server.getPrimaryMobile() != null ?
                server.getPrimaryMobile() : fallbackNumber;
            if (phoneNumber != null) {
                phoneNumberP = PhoneNumberBoilingUtils.toPhonenumber(phoneNumber, appCountryIso);
            }
        } catch (NumberParseException e) {}
        // phoneNumberP stays null when there is no number or parsing fails, and the country is
        // then left null.
        String countryIso = phoneNumberP != null ? PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumberP) : null;

        // Uses the first server email, or the fallback when the server sends none.
        String email = server.getEmails() == null ? fallbackEmail : server.getEmails()[0];

        // Keep the stored active number and country if one is already set
        PhoneNumber activeNumber = profile.getActiveNumber();
        String activeCountryIso = profile.getActiveCountry();
        // Only a missing active number, or one without a formatted number, is replaced by the
        // primary number and its country.
        if(activeNumber == null || activeNumber.getFormattedNumber() == null) {
            activeNumber = phoneNumber;
            activeCountryIso = countryIso;
        }

        // Fields left unset here are merged in updateProfile, which fills a missing token, device
        // id, active country or active number from the stored profile and always copies the stored
        // balance.
        UserProfile newProfile = new UserProfile(server.getFirstName(), server.getLastName(), activeNumber,
                phoneNumber, server.getGuid(), server.getVersion(), activeCountryIso, countryIso, null, Float.NaN,
                email, null, server.getPreferences(), server.getPreferenceMap());
        if (server.getMobiles() != null) {
            for (PhoneNumber mobile : server.getMobiles()) {
                try {
                    // Each server mobile is reparsed with the app country, and numbers that fail
                    // to parse are skipped.
                    PhoneNumber number = PhoneNumberBoilingUtils.parseToPhoneNumber(mobile.getFormattedNumber(), appCountryIso);
                    newProfile.addNumber(number);
                } catch (NumberParseException e) {}
            }
        }

        // The primary number is also added to the number list.
        newProfile.addNumber(phoneNumber);

        // Goes through updateProfile, so a profile for a different guid is ignored.
        updateProfile(newProfile);
    }

}
