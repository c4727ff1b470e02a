/*
 * Keeps two sets of phone-number mappings in sync with a remote service and persists each in its
 * own key-value store. The first maps destination prefixes one-to-one to local prefixes for
 * outgoing calls. The second maps caller numbers to local numbers that are written into the device
 * phonebook for incoming calls. The constructor reloads both sets from storage, and start() must
 * run after login to create the client that remote syncs and uncached lookups go through. Each set
 * carries a version number guarded by its map's monitor, and a reply is applied only when its
 * version differs from the current one (for caller mappings, only when it is higher).
 * resolveLocalNumber answers from the destination map or sends a request whose reply completes a
 * shared pending future through onAddNumberResponse.
 */
package co.prisalor.app.confundo;

import android.support.annotation.NonNull;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.config.AppConfig;
import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.phonebook.PhonebookWriter;
import co.prisalor.phonebook.models.PhonebookContact;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.NumberMapping;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.ReverseNumberMappings;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ConfundoService implements PostAuthInitializedService {
    private static final String LOG_TAG = ConfundoService.class.getSimpleName();

    /**
     * Seconds an uncached resolveLocalNumber waits for the add-number reply before its future
     * times out; a TimeoutException failure is reported with responsiveness Integer.MAX_VALUE.
     */
    private static final int CONFUNDO_TIMEOUT = 10;
    /**
     * Reserved keys stored alongside the mappings, which the loaders skip so they are not parsed
     * as phone numbers; PHONEBOOK_VERSION is written to kvStore, the other two to kvStoreCli.
     */
    private static final String PHONEBOOK_VERSION = "confundo_phonebook_version";
    private static final String CLI_VERSION = "confundo_cli_version";
    private static final String HAS_UPGRADED_CLI_STORAGE = "has_upgraded_cli_storage";

    /**
     * Pending add-number requests keyed by the even destination prefix; concurrent lookups for one
     * prefix share the first future, which onAddNumberResponse removes and completes with the
     * local prefix.
     */
    private final ConcurrentHashMap<PhoneNumber, SettableFuture<PhoneNumber>> requestToFutureMap = new ConcurrentHashMap<>();

    private final ZeusService zeusService;
    private final ConnectionService connectionService;
    private final UpdateService updateService;
    private final PhonebookWriter phonebookWriter;

    /**
     * kvStore holds the destination map and its version, kvStoreCli the caller map, its version
     * and the storage-layout flag.
     */
    private final KeyValueStore kvStore;
    private final KeyValueStore kvStoreCli;

    private ConfundoClient confundoClient;

    /**
     * version is read and written under the destination map's monitor, versionCli under the caller
     * map's; both start from the stored values loaded in the constructor.
     */
    private int version = 0;
    private int versionCli = 0;
    /**
     * Bidirectional, so each local prefix belongs to at most one destination prefix; compound
     * steps lock on the map itself, which is the mutex Maps.synchronizedBiMap uses.
     */
    private final BiMap<PhoneNumber, PhoneNumber> destinationPrefixToLocalPrefixMap = Maps.synchronizedBiMap(HashBiMap.create());
    /**
     * HashMultimap is not thread-safe, so outside the constructor it is only touched while holding
     * its own monitor, which also guards versionCli and addedMappings.
     */
    private final SetMultimap<PhoneNumber, PhoneNumber> callerNumberToLocalMappingMap = HashMultimap.create();
    /**
     * Local numbers already written to the phonebook, per contact saved number; filled by
     * insertNewMapping and compared with the caller map in syncContacts to decide what to rewrite.
     */
    private final SetMultimap<PhoneNumber, PhoneNumber> addedMappings = HashMultimap.create();


    public Event<Void> confundoMappingsReceivedEvent = new Event<>("confundo mappings received event");

    /**
     * Both stores are loaded before any handler is registered, so handlers always see the loaded
     * state; the active-number handler is only added later in start().
     */
    public ConfundoService(
            ZeusService zeusService,
            ConnectionService connectionService,
            UpdateService updateService,
            PhonebookWriter phonebookWriter,
            KeyValueStore kvStore,
            KeyValueStore kvStoreCli) {
        this.zeusService = zeusService;
        this.connectionService = connectionService;
        this.updateService = updateService;
        this.phonebookWriter = phonebookWriter;
        this.kvStore = kvStore;
        this.kvStoreCli = kvStoreCli;
        loadDestinationMappings(kvStore, destinationPrefixToLocalPrefixMap);
        loadCallerMappings(kvStoreCli, callerNumberToLocalMappingMap);

        // listening to contact changes
        ModuleFactory.getContactsStore().contactStoreUpdateEvent.addHandler(o -> this.onContactsChanged((List<ChangedContacts>) o));
        connectionService.tokenExpiredEvent.addHandler(o -> this.onTokenExpired((Void) o));
    }

    /**
     * Merging every batch into one set means a contact present in several batches is processed
     * once, per Contact equality.
     */
    private void onContactsChanged(List<ChangedContacts> changes) {
        Set<Contact> contactsToAdd = new HashSet<Contact>();
        for (ChangedContacts contactChange : changes) {
            contactsToAdd.addAll(contactChange.getContacts());
        }
        this.syncContacts(contactsToAdd);
    }

    /**
     * An expired token removes the caller-ID entries from the phonebook and empties the caller
     * map, but kvStoreCli and versionCli are left unchanged.
     */
    private void onTokenExpired(Void v) {
        this.deleteCallerMappings();
    }

    // Call after logging in
    @Override
    public void start() {
        // The endpoint is the insecure protocol prefix, the service endpoint from the profile and
        // the confundo suffix joined in that order, all read at call time.
        String endpoint = AppConfig.getProperty("protocol.insecure") + zeusService.getProteusEndpoint() + AppConfig.getProperty("endpoint.suffix.confundo");
        String userId = zeusService.getProfile().getGuid();
        String deviceId = zeusService.getProfile().getDeviceId();
        // confundoClient is null until this line runs, so syncs and uncached lookups need start()
        // first.
        confundoClient = new ConfundoClient(connectionService.getStreamClient(), endpoint, deviceId, userId);

        // The phonebook sync is handed to StreamClientUtils to run when authorized, while the
        // caller-ID sync is sent right away.
        StreamClientUtils.getInstance().runRepeatedWhenAuthorized(this::syncPhonebook);
        syncCallerIds();
        // The requests carry the active number, so a change of it triggers a full reset of both
        // mapping sets.
        zeusService.activeNumberChangeEvent.addHandler(o -> this.onResetRequested((String) o));
    }

    private void onResetRequested(String t) {
        // Runs off the calling thread, since resetMappings starts phonebook deletions and resyncs.
        ExecutorUtils.runOnBackgroundPool(this::resetMappings);
    }

    /**
     * Order matters: the phonebook entries are deleted while the caller map still lists them, and
     * only then are both maps and stores cleared and the versions set to 0, so the following syncs
     * ask from version 0.
     */
    void resetMappings() {
        ListenableFuture<Void> future = this.deleteCallerMappings();
        Futures.addCallback(future, new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void o) {
                clearMappings();
                if (StreamClientUtils.getInstance().isUserOnStream()) {
                    syncPhonebook();
                }
                // Caller IDs are always re-synced; the phonebook sync is skipped when the user is
                // not on the stream, leaving the destination map empty for now.
                syncCallerIds();
            }

            @Override
            public void onFailure(Throwable throwable) {
                WiccaLogger.debug(LOG_TAG, "Delete mappings failed..");
            }
        });
    }

    /**
     * Searches the map's values, so this is true when the number is one of the local numbers
     * assigned to some caller, not when it is a caller key.
     */
    public boolean isCallerMapped(PhoneNumber callerNumber) {
        synchronized (callerNumberToLocalMappingMap) {
            return callerNumberToLocalMappingMap.values().contains(callerNumber);
        }
    }

    /**
     * Normalises an odd number to the even prefix just below it, then tests that prefix against
     * the map's values.
     */
    public boolean hasDestinationMapping(PhoneNumber destinationNumber) {
        final PhoneNumber destinationPrefix = toDestinationNumber(destinationNumber);

        synchronized (destinationPrefixToLocalPrefixMap) {
            return destinationPrefixToLocalPrefixMap.values().contains(destinationPrefix);
        }
    }

    /**
     * A cached mapping answers at once with an immediate future; otherwise a request is sent and
     * the future completes when onAddNumberResponse delivers the prefix. Example: destination
     * 5551235 is odd, so prefix 5551234 is looked up; if it maps to 7770010 the result is 7770011.
     */
    public ListenableFuture<PhoneNumber> resolveLocalNumber(@NonNull final PhoneNumber destinationNumber) {
        final PhoneNumber destinationPrefix = toDestinationNumber(destinationNumber);
        final PhoneNumber destinationMapping = destinationPrefixToLocalPrefixMap.get(destinationPrefix);

        ListenableFuture<PhoneNumber> finalFuture;

        if (destinationMapping != null) {
            finalFuture = Futures.immediateFuture(chooseLocalNumber(destinationNumber, destinationMapping));
        } else {
            SettableFuture<PhoneNumber> future = SettableFuture.create();

            // putIfAbsent makes simultaneous lookups of one prefix wait on the first future,
            // though a request is still sent for each of them.
            ListenableFuture<PhoneNumber> oldFuture = requestToFutureMap.putIfAbsent(destinationPrefix, future);
            ListenableFuture<PhoneNumber> prefixFuture = oldFuture != null ? oldFuture : future;

            final long start = System.nanoTime();
            String deviceId = zeusService.getProfile().getDeviceId();
            String proteusAccessToken = zeusService.getProfile().getAddress();
            PhoneNumber phoneNumber = zeusService.getProfile().getActiveNumber();

            String path;
            // On the stream the request is deferred until authorized and tagged "door"; otherwise
            // the client sends it directly and it is tagged "proteus". Both replies arrive at
            // onAddNumberResponse.
            if (StreamClientUtils.getInstance().isUserOnStream()) {
                StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> sendAddNumberRequest(deviceId, proteusAccessToken, phoneNumber, destinationPrefix));
                path = "door";
            } else {
                confundoClient.addNumber(phoneNumber, destinationPrefix, this::onAddNumberResponse);
                path = "proteus";
            }

            // The shared future yields only the prefix, and each lookup applies its own odd/even
            // choice, so 5551234 and 5551235 waiting on one prefix still get different local
            // numbers.
            finalFuture = FutureUtils.withTimeout(Futures.transform(prefixFuture, new Function<PhoneNumber, PhoneNumber>() {
                @Override
                public PhoneNumber apply(PhoneNumber localPrefix) {
                    return chooseLocalNumber(destinationNumber, localPrefix);
                }
            }), CONFUNDO_TIMEOUT, TimeUnit.SECONDS);

            final long requestTime = System.currentTimeMillis();
            final String finalPath = path;
            // The analytics callbacks run on the ui executor.
            Futures.addCallback(finalFuture, new FutureCallback<PhoneNumber>() {
                @Override
                public void onSuccess(PhoneNumber phoneNumber) {
                    // Success time is measured with nanoTime and divided down to milliseconds,
                    // e.g. 2,500,000,000 ns gives 2500.
                    long responsiveness = (System.nanoTime() - start) / 1000000;
                    CallInitiationAnalyticsUtil.reportCallInitResponsiveness(responsiveness, "success", "success", "default", finalPath);
                    ResponsivenessEvent responsivenessEvent = new ResponsivenessEvent("time_call_request", responsiveness).addResponsivenessParameter("path", finalPath);
                    MedusaAnalyticsTracker.getInstance().enqueueEvent(responsivenessEvent);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // Failure time uses wall-clock milliseconds; a timeout is reported as
                    // Integer.MAX_VALUE with error type "timeout", and any other failure as
                    // "other" with the measured time.
                    long responsiveness = System.currentTimeMillis() - requestTime;
                    String errorType = "other";
                    if (throwable instanceof TimeoutException) {
                        responsiveness = Integer.MAX_VALUE;
                        errorType = "timeout";
                    }

                    CallInitiationAnalyticsUtil.reportCallInitResponsiveness(responsiveness, "failure", errorType, "default", finalPath);
                }
            }, ExecutorUtils.ui);
        }

        return finalFuture;
    }

    /**
     * The stream-path request asks the client to sync this one destination prefix, with true as
     * the boolean argument; its reply is handled exactly like a direct addNumber reply.
     */
    void sendAddNumberRequest(String deviceId, String proteusAccessToken, PhoneNumber phoneNumber, PhoneNumber destinationPrefix) {
        confundoClient.syncContact(deviceId, proteusAccessToken,
                phoneNumber, destinationPrefix, true, this::onAddNumberResponse);
    }

    /**
     * The version is copied under the lock and the request is sent outside it; the reply's version
     * is compared against versionCli in onCallerMappingsReceived.
     */
    public void syncCallerIds() {
        WiccaLogger.debug(LOG_TAG, "Syncing caller ids");
        int version;
        synchronized (callerNumberToLocalMappingMap) {
            version = this.versionCli;
        }

        WiccaLogger.debug(LOG_TAG, "callerid sync: version={}", this.versionCli);
        PhoneNumber phoneNumber = zeusService.getProfile().getActiveNumber();
        confundoClient.getLocalMappings(version, phoneNumber, this::onCallerMappingsReceived);
    }

    /**
     * Stored entries are keyed by the local prefix with the destination prefix as value (see
     * saveDestinationMappings), so the two parsed names are reversed here and forcePut restores
     * the destination-to-local direction. forcePut also drops any earlier entry bound to the same
     * local prefix.
     */
    private void loadDestinationMappings(KeyValueStore kvStore, BiMap<PhoneNumber, PhoneNumber> destinationPrefixToLocalPrefix) {
        version = readDestinationVersion();
        for (Map.Entry<String, ?> stringEntry : kvStore.getAll().entrySet()) {
            if (stringEntry.getKey().equals(PHONEBOOK_VERSION) || stringEntry.getKey().equals(CLI_VERSION)) {
                continue;
            }
            PhoneNumber destinationPrefix = PhoneNumber.parse(stringEntry.getKey());
            PhoneNumber localPrefix = PhoneNumber.parse(stringEntry.getValue().toString());
            destinationPrefixToLocalPrefix.forcePut(localPrefix, destinationPrefix);
        }
        WiccaLogger.debug(LOG_TAG, "Read from kvStore:" + destinationPrefixToLocalPrefix);
    }

    /**
     * For each changed contact whose caller mapping differs from what was last written, every
     * local number not yet written is deleted from the phonebook and then re-created under the
     * contact. Contacts without a caller mapping are skipped, and a failed delete skips the insert
     * for that number.
     */
    private void syncContacts(Set<Contact> contactsToAdd) {
        synchronized (callerNumberToLocalMappingMap) {
            for (final Contact contact : contactsToAdd) {

                final PhoneNumber contactPhoneNumber = contact.getSavedNumber();
                // SetMultimap.get returns an empty set, never null, for an unknown caller, which
                // the size check relies on.
                final Set<PhoneNumber> localPhoneNumbers = callerNumberToLocalMappingMap.get(contactPhoneNumber);

                final boolean mappingExists = localPhoneNumbers.size() != 0;

                final Set<PhoneNumber> addedNumbers = addedMappings.get(contactPhoneNumber);
                final boolean isAddedAlready = addedMappings.containsKey(contactPhoneNumber) &&
                        localPhoneNumbers.equals(addedMappings.get(contactPhoneNumber));

                if (mappingExists && !isAddedAlready) {
                    // Only local numbers missing from addedMappings are rewritten, e.g. mapped {A,
                    // B} with {A} added rewrites only B.
                    final Set<PhoneNumber> toDelete = Sets.difference(localPhoneNumbers, addedNumbers);
                    for (final PhoneNumber localNumber : toDelete) {
                        WiccaLogger.debug(LOG_TAG, "Adding mapping: {} for contact: {}", localNumber, contact);

                        Futures.addCallback(deleteMapping(localNumber), new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void mapping) {
                                insertNewMapping(contact, localNumber);
                            }

                            @Override
                            public void onFailure(Throwable t) {
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * kvStore is cleared first so prefixes no longer in the map disappear, then written with the
     * version and one entry per mapping. Each entry is keyed by the local prefix with the
     * destination prefix as value, which loadDestinationMappings reverses.
     */
    private void saveDestinationMappings() {
        synchronized (destinationPrefixToLocalPrefixMap) {
            kvStore.clear();
            kvStore.putInt(PHONEBOOK_VERSION, version);
            for (PhoneNumber destinationPrefix : destinationPrefixToLocalPrefixMap.keySet()) {
                PhoneNumber localPrefix = destinationPrefixToLocalPrefixMap.get(destinationPrefix);
                kvStore.putString(localPrefix.toString(), destinationPrefix.toString());
            }
        }
    }

    /**
     * The flag is set last, so later loads and deletes take the comma-separated path instead of
     * the upgrade path; e.g. caller X mapped to {A, B} is stored as key "X" with value "A,B", in
     * set iteration order.
     */
    private void saveCallerMappings() {
        synchronized (callerNumberToLocalMappingMap) {
            kvStoreCli.clear();
            kvStoreCli.putInt(CLI_VERSION, versionCli);
            // A caller's local numbers share its one key, comma-separated.
            for (PhoneNumber contact : callerNumberToLocalMappingMap.keySet()) {
                kvStoreCli.putString(contact.toString(), Joiner.on(',').join(callerNumberToLocalMappingMap.get(contact)));
            }

            kvStoreCli.putBoolean(HAS_UPGRADED_CLI_STORAGE, true);
        }
    }

    /**
     * In the non-upgraded layout each key holds one number and its value one other number. The
     * value becomes the multimap key, so local numbers end up as keys, which is why
     * deleteCallerMappings collects keys in that case. versionCli is forced to 0 in that path.
     */
    private void loadCallerMappings(KeyValueStore kvStore, SetMultimap<PhoneNumber, PhoneNumber> callerNumberToLocalMapping) {
        boolean hasUpgradedCliStorage = kvStoreCli.getBoolean(HAS_UPGRADED_CLI_STORAGE);
        if (updateService.isUpgradingUser() && hasUpgradedCliStorage == false) { // Upgrading user, needs a sync with full caller mappings
            WiccaLogger.debug(LOG_TAG, "Reading CLI from store for upgrading user...");
            versionCli = 0;
            WiccaLogger.debug(LOG_TAG, "Set CLI Version: {}", versionCli);
            for (Map.Entry<String, ?> stringEntry : kvStore.getAll().entrySet()) {
                if (stringEntry.getKey().equals(CLI_VERSION)) {
                    continue;
                }
                PhoneNumber contact = PhoneNumber.parse(stringEntry.getKey());
                PhoneNumber localNum = PhoneNumber.parse(stringEntry.getValue().toString());
                callerNumberToLocalMapping.put(localNum, contact);
            }
            WiccaLogger.debug(LOG_TAG, "Read {} entries from kvStore", callerNumberToLocalMapping.values().size());
        } else {
            versionCli = readCallerVersion();
            WiccaLogger.debug(LOG_TAG, "Set CLI Version: {}", versionCli);
            // New layout: the key is the caller number and the value its comma-separated local numbers.
            for (Map.Entry<String, ?> stringEntry : kvStore.getAll().entrySet()) {
                if (stringEntry.getKey().equals(CLI_VERSION) || stringEntry.getKey().equals(HAS_UPGRADED_CLI_STORAGE)) {
                    continue;
                }
                PhoneNumber contact = PhoneNumber.parse(stringEntry.getKey());
                // Example: value "A,B" under key X yields the pairs X->A and X->B.
                for (String localNum : stringEntry.getValue().toString().split(",")) {
                    callerNumberToLocalMapping.put(contact, PhoneNumber.parse(localNum));
                }
            }
            WiccaLogger.debug(LOG_TAG, "Read {} entries from kvStore", callerNumberToLocalMapping.values().size());
        }
    }

    /**
     * Empties both maps and stores and writes the zero versions back, so a later load also starts
     * from 0. kvStoreCli.clear also removes HAS_UPGRADED_CLI_STORAGE until the next
     * saveCallerMappings. Pending lookup futures are dropped without being completed, so a reply
     * arriving for one of them is only logged as an error by onAddNumberResponse.
     */
    private void clearMappings() {
        synchronized (destinationPrefixToLocalPrefixMap) {
            kvStore.clear();
            version = 0;
            kvStore.putInt(PHONEBOOK_VERSION, version);
            destinationPrefixToLocalPrefixMap.clear();
            requestToFutureMap.clear();
        }

        synchronized (callerNumberToLocalMappingMap) {
            kvStoreCli.clear();
            versionCli = 0;
            // CLI_VERSION is written to kvStoreCli, where readCallerVersion reads it from.
            kvStoreCli.putInt(CLI_VERSION, versionCli);
            callerNumberToLocalMappingMap.clear();
        }
    }

    /**
     * The version is copied under the lock and sent with the request; the reply lands in
     * updateDestinationMappings.
     */
    void syncPhonebook() {
        WiccaLogger.debug(LOG_TAG, "Syncing phonebook");
        int version;
        synchronized (destinationPrefixToLocalPrefixMap) {
            version = this.version;
        }

        String deviceId = zeusService.getProfile().getDeviceId();
        String proteusAccessToken = zeusService.getProfile().getAddress();
        PhoneNumber myPhoneNumber = zeusService.getProfile().getActiveNumber();
        confundoClient.getPhonebook(deviceId, proteusAccessToken, myPhoneNumber, version, this::updateDestinationMappings);
    }

    /**
     * Replaces the whole destination map whenever the reply's version differs from the current
     * one; an equal version returns early, and because only equality is checked, a lower version
     * is applied too.
     */
    private void updateDestinationMappings(List<NumberMapping> mappings, int version) {
        synchronized (destinationPrefixToLocalPrefixMap) {
            if (version == this.version) {
                return;
            }
            WiccaLogger.debug(LOG_TAG, "Updating mappings");

            destinationPrefixToLocalPrefixMap.clear();
            for (NumberMapping mapping : mappings) {
                // BiMap.put throws IllegalArgumentException when a local prefix is already bound
                // to a different destination prefix, so the list must pair each local prefix with
                // a single destination.
                destinationPrefixToLocalPrefixMap.put(mapping.destinationPrefix, mapping.localPrefix);
            }
            this.version = version;
            saveDestinationMappings();
            WiccaLogger.info(LOG_TAG, "Updated destinationPrefixToLocalPrefixMap:" + destinationPrefixToLocalPrefixMap);

            // Fired while still holding the map's lock, after the new set has been saved.
            confundoMappingsReceivedEvent.fire((Void) null);
        }
    }

    /**
     * Applies a caller mapping set only when its version is newer, e.g. with versionCli 4 a reply
     * for 4 or 3 is dropped and one for 5 is applied. The old phonebook entries are deleted first,
     * and the new pairs are filled in afterwards.
     */
    private void onCallerMappingsReceived(final int version, final ReverseNumberMappings response) {
        WiccaLogger.debug(LOG_TAG, "{}", response);
        synchronized (callerNumberToLocalMappingMap) {
            if (version <= versionCli) {
                return;
            }
            // Claimed before the asynchronous delete, so a duplicate reply arriving meanwhile
            // returns above instead of deleting the mappings again.
            versionCli = version;

            // deleteCallerMappings completes normally even if the phonebook delete fails; the old
            // entries then stay in the map and the new ones are added beside them.
            Futures.addCallback(deleteCallerMappings(), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void mapping) {
                    synchronized (callerNumberToLocalMappingMap) {
                        // A newer reply or a reset has claimed the version since; this one is stale.
                        if (version != versionCli) {
                            return;
                        }
                        for (Map.Entry<PhoneNumber, ArrayList<PhoneNumber>> mappingEntry : response.mappings.entrySet()) {
                            PhoneNumber callerId = mappingEntry.getKey();
                            for (PhoneNumber localNum : mappingEntry.getValue()) {
                                // Each pair goes into the map and is then written to the phonebook
                                // asynchronously, only if the caller number resolves to a contact.
                                callerNumberToLocalMappingMap.put(callerId, localNum);

                                applyCallerMapping(callerId, localNum);
                            }
                        }

                        // The version claimed above is persisted together with the map.
                        saveCallerMappings();
                        WiccaLogger.info(LOG_TAG, "Updated map size: {}", callerNumberToLocalMappingMap.size());
                        WiccaLogger.info(LOG_TAG, "Added mappings: {}", addedMappings.size());
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }
    }

    /**
     * Looks up the contact saved under the caller number and, if one is found, writes a phonebook
     * entry with the local number under it. With no contact only a debug line is logged, and the
     * pair stays in the caller map without a phonebook entry.
     */
    private void applyCallerMapping(final PhoneNumber callerPhoneNumber, final PhoneNumber localNumber) {
        // Get contacts for caller numbers
        ModuleFactory.getContactsStore().getContactByNumber(callerPhoneNumber, new ICallback() {
            @Override
            public void onError(Object o) {
                onNoContact((Void) o);
            }

            @Override
            public void onSuccess(Object o) {
                onContactFound((Contact) o);
            }

            public void onContactFound(Contact mappedContact) {
                insertNewMapping(mappedContact, localNumber);
            }

            public void onNoContact(Void v) {
                WiccaLogger.debug(LOG_TAG, "No contact exists for phonenumber {}", callerPhoneNumber);
            }
        });
    }

    /**
     * Builds the phonebook contact from the contact's id and name, passing false as the third
     * argument, and writes the mapped number in its full form.
     */
    private ListenableFuture<Void> addPhonebookEntry(Contact contact, PhoneNumber mappedNumber) {
        PhonebookContact phonebookContact = new PhonebookContact(contact.getId(), contact.getName(), false);
        return phonebookWriter.createContact(phonebookContact, mappedNumber.getFullNumber());
    }

    /**
     * The returned future always succeeds, even when the phonebook write fails. Only a successful
     * write is recorded in addedMappings, so a failed one is considered again the next time
     * syncContacts sees that contact.
     */
    private ListenableFuture<Void> insertNewMapping(Contact contact, PhoneNumber mappedNumber) {
        WiccaLogger.debug(LOG_TAG, "Need to insert new mapping: {} for contact: {}", mappedNumber, contact);

        final SettableFuture<Void> future = SettableFuture.create();

        Futures.addCallback(addPhonebookEntry(contact, mappedNumber), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void mapping) {
                synchronized (callerNumberToLocalMappingMap) {
                    addedMappings.put(contact.getSavedNumber(), mappedNumber);
                    future.set((Void) null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                future.set((Void) null);
            }
        });

        return future;
    }

    /**
     * Deletes every local number in the caller map from the phonebook and, on success, empties the
     * map. On the upgrade path the loaded map holds local numbers as keys, so keys are collected;
     * otherwise the values are. The returned future always completes successfully, and on a failed
     * delete the map is kept. kvStoreCli, versionCli and addedMappings are not changed.
     */
    private ListenableFuture<Void> deleteCallerMappings() {
        synchronized (callerNumberToLocalMappingMap) {
            final SettableFuture<Void> future = SettableFuture.create();
            final List<String> toDeletePhoneNumbers = new ArrayList<>();

            boolean hasUpgradedCliStorage = kvStoreCli.getBoolean(HAS_UPGRADED_CLI_STORAGE);
            if (updateService.isUpgradingUser() && hasUpgradedCliStorage == false) {
                WiccaLogger.debug(LOG_TAG, "Deleting existing mappings for upgrading user...");
                for (PhoneNumber user : callerNumberToLocalMappingMap.keySet()) {
                    toDeletePhoneNumbers.add(user.getFullNumber());
                }
            } else {
                for (PhoneNumber user : callerNumberToLocalMappingMap.values()) {
                    toDeletePhoneNumbers.add(user.getFullNumber());
                }
            }

            Futures.addCallback(phonebookWriter.deleteContacts(toDeletePhoneNumbers), new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void mapping) {
                    synchronized (callerNumberToLocalMappingMap) {
                        callerNumberToLocalMappingMap.clear();
                        future.set((Void) null);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    future.set((Void) null);
                }
            });
            return future;
        }
    }

    /**
     * Removes one phonebook entry by the mapped number's full form; a failure reaches the caller's
     * callback.
     */
    private ListenableFuture<Void> deleteMapping(PhoneNumber mappedNumber) {
        WiccaLogger.debug(LOG_TAG, "Need to delete mapping number {}", mappedNumber);
        return phonebookWriter.deleteContact(mappedNumber.getFullNumber());
    }

    /**
     * Merges the mapping only if the reply's version is exactly one above the local one. For
     * example, with local version 7, reply 8 is applied and saved as version 8, reply 7 only
     * warns, and reply 9 or 3 wipes the map, saves version 0 and re-syncs the whole phonebook.
     */
    private void onAddNumberResponse(NumberMapping mapping, int version) {
        SettableFuture<PhoneNumber> numberFuture = requestToFutureMap.remove(mapping.destinationPrefix);
        // A reply with no pending entry, such as one for a prefix dropped by clearMappings, is
        // logged and never merged.
        if (numberFuture == null) {
            WiccaLogger.error(LOG_TAG, "destinationPrefix not in requestToFutureMap! mapping:" + mapping);
        } else {
            // The waiting future is completed before the version check, so the lookup gets its
            // number even when the mapping is not kept.
            numberFuture.set(mapping.localPrefix);

            synchronized (destinationPrefixToLocalPrefixMap) {
                if (version == this.version) {
                    WiccaLogger.warn(LOG_TAG, "Local version and remote version are same after addNumber#force call:" + mapping);
                } else if (version == this.version + 1) {
                    // forcePut removes any other destination prefix previously bound to this local
                    // prefix instead of throwing.
                    destinationPrefixToLocalPrefixMap.forcePut(mapping.destinationPrefix, mapping.localPrefix);
                    this.version = version;
                    saveDestinationMappings();
                    WiccaLogger.debug(LOG_TAG, "Updated map:" + destinationPrefixToLocalPrefixMap);
                } else {
                    WiccaLogger.warn(LOG_TAG, "Version mis-match. curr. ver.:" + this.version + ", received ver.:" + version);
                    this.version = 0;
                    destinationPrefixToLocalPrefixMap.clear();
                    saveDestinationMappings();
                    syncPhonebook();
                }
            }
        }
    }

    private int readDestinationVersion() {
        return kvStore.getInt(PHONEBOOK_VERSION);
    }

    private int readCallerVersion() {
        return kvStoreCli.getInt(CLI_VERSION);
    }

    /**
     * Mirrors toDestinationNumber: an odd national number gets the local prefix with its last
     * digit raised by one, and an even one gets the prefix itself. Long.parseLong throws
     * NumberFormatException for a national number that is not plain decimal within long range.
     */
    private static PhoneNumber chooseLocalNumber(PhoneNumber phoneNumber, PhoneNumber localPrefix) {
        final PhoneNumber number;
        long nationalNumberLong = Long.parseLong(phoneNumber.getNationalNumber());
        if ((nationalNumberLong % 2) != 0) {
            number = incrementNumber(localPrefix);
        } else {
            number = localPrefix;
        }
        return number;
    }

    /**
     * Maps a destination to the even number that keys its mapping: 5551235 becomes 5551234, while
     * 5551234 is returned as is.
     */
    private static PhoneNumber toDestinationNumber(PhoneNumber destinationNumber) {
        final PhoneNumber number;
        long nationalNumberLong = Long.parseLong(destinationNumber.getNationalNumber());
        if ((nationalNumberLong % 2) != 0) {
            // an odd number shares the mapping of the even prefix just below it
            number = new PhoneNumber(destinationNumber.getCountryCode(), decrementLastDigit(destinationNumber.getNationalNumber()));
        } else {
            number = destinationNumber;
        }
        return number;
    }

    private static PhoneNumber incrementNumber(PhoneNumber number) {
        return new PhoneNumber(number.getCountryCode(), incrementLastDigit(number.getNationalNumber()));
    }

    /**
     * Replaces the final character with its numeric value plus one, e.g. 7770010 becomes 7770011.
     */
    private static String incrementLastDigit(String number) {
        return number.substring(0, number.length() - 1) + String.valueOf(Integer.parseInt(number.substring(number.length() - 1)) + 1);
    }

    /**
     * Only reached for odd numbers, whose last digit is 1, 3, 5, 7 or 9, so the new digit is 0 to
     * 8 and the length stays the same.
     */
    private static String decrementLastDigit(String number) {
        return number.substring(0, number.length() - 1) + String.valueOf(Integer.parseInt(number.substring(number.length() - 1)) - 1);
    }
}
