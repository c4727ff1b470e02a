/*
 * Keeps call prices and a list of pool phone numbers for the active user, backed by key-value
 * stores. The constructor loads the saved pool numbers and registers a handler that wipes every
 * store and refetches when the active number changes. start() must run before getPrice,
 * syncSellingPrices, fetchPoolNumbers or refreshAll, because it creates the clients they use.
 * getPrice lazily builds one ConManPriceResolver per calling country, number country and call
 * flow, and keeps it in a concurrent map. syncSellingPrices fetches the server's last price-change
 * time, saves it and tells every resolver to resync. populatePrices and contact updates request
 * prices for each contact to fill those resolvers, and fetchPoolNumbers mirrors the server's pool
 * numbers into the phonebook.
 */
package co.prisalor.app.conman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import co.prisalor.R;
import co.prisalor.app.ConnectionService;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.call_log.RingoCallLogService;
import co.prisalor.app.conman.client.ConManClient;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.app.modules.PhonebookService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.threading.ThreadFactoryMaker;
import co.prisalor.utils.threading.ThrottledEvent;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ConManService implements PostAuthInitializedService {
    private static final String LOG_TAG = ConManService.class.getSimpleName();

    /**
     * Name of the JSON store behind the CachedConManClient; clearOldStores also clears it by the
     * same literal name on its first run.
     */
    private static final String CACHED_CLIENT_STORE_KEY = "conman_country";
    private static final String LAST_PRICE_CHANGE_TIME_KEY = "last_price_change_time";
    private static final String POOL_NUMBER_STORE_KEY = "pool_number_store";
    private static final String POOL_NUMBERS_KEY = "pool_numbers";
    /**
     * Flag in conManStore, set after the phonebook pool contacts have been rewritten for an
     * upgrading user, so that rewrite happens at most once.
     */
    private static final String HAS_UPGRADED_POOL_NUMBER_STORAGE = "has_upgraded_pool_number_storage";
    public static final String ISO_CODE_INDIA = "IN";
    /**
     * Flag in conManStore that limits clearOldStores to clearing stores once per install.
     */
    private static final String OLD_STORES_CLEARED = "old_stores_cleared";

    private final ConnectionService connectionService;
    private final StreamClientUtils streamClientUtils;
    /**
     * A single background thread, shared by every price resolver and by the sync callback, so work
     * queued on it runs one task at a time in submission order.
     */
    private final Executor executor;
    final ZeusService zeusService;
    final ConfigService configService;
    private final UpdateService updateService;
    private final Context context;
    /**
     * Stays null until start() builds it from the connection's stream client.
     */
    private ConManClient conManClient;
    private CachedConManClient cachedConManClient;

    /**
     * Resolvers keyed by buildStoreKey("price_resolver_map", callingIso, numberIso, callFlowType);
     * a concurrent map because getPrice is reached both from callers' threads and from the
     * background pool in populatePrices.
     */
    private final Map<String, ConManPriceResolver> isoToPriceResolverMap = new ConcurrentHashMap<>();
    private ContactsStore contactsStore;

    private final JsonKVStore poolNumberStore;

    public final Event<Void> poolNumbersChangedEvent = new Event<>("poolNumbersChanged");
    /**
     * Dispatched from onPricesFetched whenever the cached client reports prices fetched from the
     * server.
     */
    public final ThrottledEvent<Void> sellingPricesUpdatedEvent = new ThrottledEvent<>("Selling prices updated", 1000);
    private static final String PRICE_RESOLVER_PREFIX = "conman_price_resolver_";
    /**
     * Current pool numbers; fetchPoolNumbers replaces the whole list rather than changing it, and
     * saves it under POOL_NUMBERS_KEY.
     */
    private List<PhoneNumber> poolNumbers;
    private final KeyValueStore conManStore;
    private final RingoCallLogService ringoCallLogService;
    /**
     * Name given to pool-number contacts in the phonebook; staging and production servers use
     * different names, so each has its own contacts.
     */
    private final String POOL_NUMBER_CONTACT_NAME;

    public ConManService(Context context,
                         ZeusService zeusService,
                         OnboardingService onboardingService,
                         ConfigService configService,
                         RingoCallLogService ringoCallLogService,
                         ConnectionService connectionService,
                         UpdateService updateService) {
        this.ringoCallLogService = ringoCallLogService;
        this.updateService = updateService;
        this.conManStore = KVStoreManager.getConmanStore();
        this.context = context;
        this.connectionService = connectionService;
        this.streamClientUtils = StreamClientUtils.getInstance();
        this.zeusService = zeusService;
        this.configService = configService;
        this.contactsStore = ModuleFactory.getContactsStore();
        this.executor = Executors.newSingleThreadExecutor(ThreadFactoryMaker.create("conman"));
        this.poolNumberStore = KVStoreManager.openJsonStore(POOL_NUMBER_STORE_KEY);
        // Runs before anything else reads conManStore's flags or the price stores.
        clearOldStores();
        // A user who has no name yet gets prices filled in as soon as signup completes.
        if (!onboardingService.hasUserName()) {
            onboardingService.signupCompletedEvent.addHandler(this::onSignupCompleted);
        }
        TypeToken<List<PhoneNumber>> phoneNumberTypeToken = new TypeToken<List<PhoneNumber>>() {
        };
        // Gson needs the TypeToken to rebuild the generic List<PhoneNumber>; the cast is
        // unchecked.
        poolNumbers = (List<PhoneNumber>) poolNumberStore.getObject(POOL_NUMBERS_KEY, phoneNumberTypeToken.getType());
        // On the first run nothing is saved, so an empty list is stored and later reads find a
        // value.
        if (poolNumbers == null) {
            poolNumbers = new ArrayList<>();
            poolNumberStore.putObject(POOL_NUMBERS_KEY, poolNumbers);
        }
        if (ConfigModule.isStagingServer()) {
            POOL_NUMBER_CONTACT_NAME = "Tellwave-Staging";
        } else {
            POOL_NUMBER_CONTACT_NAME = "Tellwave";
        }
        // Data cached for the previous number no longer applies: every store is cleared, then
        // prices are resynced, resolvers are filled again and pool numbers refetched. Each step is
        // timed, but the timings cover only the calls themselves; any asynchronous work they start
        // may finish later.
        zeusService.activeNumberChangeEvent.addHandler(new EventHandler<String>() {
            @Override
            public void onEvent(String s) {
                WiccaLogger.debug(LOG_TAG, "active number changed to " + s);
                long time = System.currentTimeMillis();
                ConManService.this.clearAllStores();
                long timeTaken = System.currentTimeMillis() - time;
                WiccaLogger.debug(LOG_TAG, "time taken to clear store:" + timeTaken);

                time = System.currentTimeMillis();
                ConManService.this.syncSellingPrices();
                timeTaken = System.currentTimeMillis() - time;
                WiccaLogger.debug(LOG_TAG, "time taken to syncSellingPrices:" + timeTaken);

                time = System.currentTimeMillis();
                ConManService.this.populatePrices();
                timeTaken = System.currentTimeMillis() - time;
                WiccaLogger.debug(LOG_TAG, "time taken to populatePrices:" + timeTaken);

                time = System.currentTimeMillis();
                ConManService.this.fetchPoolNumbers();
                timeTaken = System.currentTimeMillis() - time;
                WiccaLogger.debug(LOG_TAG, "time taken to fetchPoolNumbers:" + timeTaken);
            }
        });
    }

    /**
     * Handler for signupCompletedEvent; the Void argument carries nothing.
     */
    private void onSignupCompleted(Void aVoid) {
        populatePrices();
    }

    @Override
    public void start() {
        this.conManClient = new ConManClient(connectionService.getStreamClient());
        // The cached client persists its data in the CACHED_CLIENT_STORE_KEY store, which
        // clearAllStores also wipes.
        JsonKVStore kvStore = KVStoreManager.openJsonStore(CACHED_CLIENT_STORE_KEY);
        cachedConManClient = new CachedConManClient(conManClient, kvStore);
        // Prices for any contact added or updated after start are requested right away.
        contactsStore.contactStoreUpdateEvent.addHandler(contacts -> handleContactChanges(contacts));
        registerEventHandlers();
    }

    /**
     * The raw list holds ChangedContacts batches; only added_or_updated batches trigger price
     * lookups. The call-flow lists are read once per call rather than once per contact.
     */
    private void handleContactChanges(List changedContactList) {
        String activeCountry = zeusService.getProfile().getActiveCountry();
        List<CallFlowType> internationalCallFlows = configService.getInternationalCallFlows(activeCountry);
        List<CallFlowType> nationalCallFlows = configService.getNationalCallFlows(activeCountry);

        for (ChangedContacts changedContacts : (List<ChangedContacts>) changedContactList) {
            if (changedContacts.getStatus() == ChangedContacts.Status.added_or_updated) {
                for (Contact contact : changedContacts.getContacts()) {
                    syncContactPrices(contact, activeCountry, internationalCallFlows, nationalCallFlows);
                }
            }
        }
    }

    /**
     * A Brazilian number has an area-code fallback applied: the number's own area code when the
     * caller is also in Brazil, otherwise null. The resolver is then found or built. Example:
     * calling from US to a BR number with flow F gives map key "price_resolver_mapUS_BR_" + F and
     * store "conman_price_resolver_US_BR_" + F.
     */
    public ListenableFuture<PriceInfo> getPrice(PhoneNumber phoneNumber, @NonNull CallFlowType callFlowType) {
        String callingIso = zeusService.getProfile().getActiveCountry();
        String numberIso = PhoneNumberBoilingUtils.getRegionCode(phoneNumber, callingIso);
        if (numberIso.equals("BR")) {
            if (callingIso.equals("BR")) {
                String areaCode = PhoneNumberBoilingUtils.getAreaCode(phoneNumber);
                phoneNumber = PhoneNumberBoilingUtils.withAreaCodeFallback(phoneNumber, areaCode);
            } else {
                phoneNumber = PhoneNumberBoilingUtils.withAreaCodeFallback(phoneNumber, null);
            }
        }
        WiccaLogger.trace(LOG_TAG, "Getting price for : " + phoneNumber);

        String priceResolverKey = buildStoreKey("price_resolver_map", callingIso, numberIso, callFlowType);
        ConManPriceResolver priceResolver;
        if (isoToPriceResolverMap.containsKey(priceResolverKey)) {
            priceResolver = isoToPriceResolverMap.get(priceResolverKey);
        } else {
            WiccaLogger.trace(LOG_TAG, "Initializing price resolver for : {}-{}-{}-[{}]", callingIso, numberIso, callFlowType, phoneNumber);
            String userGuid = zeusService.getProfile().getGuid();
            PhoneNumber activeNumber = zeusService.getProfile().getActiveNumber();
            JsonKVStore kvStore = KVStoreManager.openJsonStore(buildStoreKey(PRICE_RESOLVER_PREFIX, callingIso, numberIso, callFlowType));
            // A new resolver shares the single executor and starts from the last saved
            // price-change time, so it matches resolvers that have already synced.
            priceResolver = new ConManPriceResolver(cachedConManClient, callingIso, numberIso, userGuid, activeNumber, executor, kvStore, callFlowType, getLastPriceChangeTime());
            isoToPriceResolverMap.put(priceResolverKey, priceResolver);
        }

        return priceResolver.getSellingPrice(phoneNumber);
    }

    /**
     * Fetches the server's price-change time for the current user and handles the result on the
     * conman executor. A failure is dropped without logging; only a later call tries again.
     */
    public void syncSellingPrices() {
        String userGuid = zeusService.getProfile().getGuid();
        ListenableFuture<Long> priceChangeTimeFuture = cachedConManClient.getSellingPriceChangeTime(userGuid);
        Futures.addCallback(priceChangeTimeFuture, new FutureCallback<Long>() {
            @Override
            public void onSuccess(@NonNull Long priceChangeTime) {
                // Saving comes first, so a resolver that getPrice builds after this point is
                // seeded with the new time.
                savePriceChangeTime(priceChangeTime);
                syncPriceResolvers(priceChangeTime);
            }

            @Override
            public void onFailure(@NonNull Throwable t) {

            }
        }, executor);
    }

    /**
     * Returns the list object itself; because fetchPoolNumbers replaces the field rather than
     * editing it, a list a caller already holds keeps its old contents.
     */
    public List<PhoneNumber> getPoolNumbers() {
        return poolNumbers;
    }

    /**
     * Returns the first national flow when the callee is in the active country and national flows
     * exist. Otherwise it returns the first international flow, or null if there are none.
     * Example: active "IN", callee in IN, no national flows: the international list is used.
     */
    public CallFlowType getCallFlowType(PhoneNumber calleeNumber) {
        String activeCountry = zeusService.getProfile().getActiveCountry();
        String calleeCountry = PhoneNumberBoilingUtils.getRegionCode(calleeNumber, activeCountry);

        if (activeCountry.equals(calleeCountry) && configService.getNationalCallFlows(activeCountry).size() > 0) {
            return configService.getNationalCallFlows(activeCountry).get(0);
        } else {
            return configService.getInternationalCallFlows(activeCountry).size() > 0 ? configService.getInternationalCallFlows(activeCountry).get(0) : null;
        }
    }

    /**
     * Needs cachedConManClient, so it can only run after start() has created it; refreshAll is
     * handed to runRepeatedWhenAuthorized.
     */
    private void registerEventHandlers() {
        cachedConManClient.pricesFetchedFromServer.addHandler(contacts -> {
            onPricesFetched(contacts);
        });
        streamClientUtils.runRepeatedWhenAuthorized(this::refreshAll);
    }

    private void onPricesFetched(List contacts) {
        // Listeners get no payload; null is dispatched.
        sellingPricesUpdatedEvent.createDispatchTask(null);
    }

    /**
     * Price-time sync is started first, then prices are filled in, then pool numbers are fetched.
     */
    final void refreshAll() {
        syncSellingPrices();
        populatePrices();
        fetchPoolNumbers();
    }

    /**
     * Asks the server for the pool numbers that match the user's guid and active country.
     */
    private void fetchPoolNumbers() {
        UserProfile profile = zeusService.getProfile();
        ListenableFuture<List<PhoneNumber>> poolNumbersFuture = conManClient.fetchGenericPoolNumbers(profile.getGuid(), profile.getActiveCountry());
        Futures.addCallback(poolNumbersFuture, new FutureCallback<List<PhoneNumber>>() {
            @Override
            public void onSuccess(@NonNull List<PhoneNumber> newPoolNumbers) {
                // The avatar drawable is encoded as PNG at quality 100; the bytes become the photo
                // of every pool contact inserted below.
                Bitmap phoneNumberBitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.avatar);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                phoneNumberBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] phoneNumberByteArray = stream.toByteArray();

                // For an upgrading user, the first successful fetch deletes and reinserts the
                // previously stored pool numbers under the current contact name. This uses the old
                // list, before any comparison with the new one, and then sets the flag.
                boolean poolNumbersUpgraded = conManStore.getBoolean(HAS_UPGRADED_POOL_NUMBER_STORAGE);
                if (updateService.isUpgradingUser() && !poolNumbersUpgraded) {
                    WiccaLogger.debug(LOG_TAG, "Deleting old pool contacts");
                    for (PhoneNumber phoneNumber : poolNumbers) {
                        ServiceFactory.getPhonebookService().deleteContactByNumber(phoneNumber, POOL_NUMBER_CONTACT_NAME);
                    }
                    ServiceFactory.getPhonebookService().insertPoolNumbers(poolNumbers, POOL_NUMBER_CONTACT_NAME, phoneNumberByteArray);
                    conManStore.putBoolean(HAS_UPGRADED_POOL_NUMBER_STORAGE, true);
                }

                WiccaLogger.debug(LOG_TAG, "Received pool-numbers: ");
                for (PhoneNumber phoneNumber : newPoolNumbers) {
                    WiccaLogger.debug(LOG_TAG, phoneNumber.toString());
                }
                // The lists are compared as sets, so order and duplicates don't count: [A, B] and
                // [B, A, A] count as unchanged, and nothing happens.
                Set<PhoneNumber> existingPoolNumbers = new HashSet<>();
                existingPoolNumbers.addAll(poolNumbers);
                Set<PhoneNumber> newPoolNumberSet = new HashSet<>();
                newPoolNumberSet.addAll(newPoolNumbers);

                boolean poolNumbersChanged = !existingPoolNumbers.equals(newPoolNumberSet);
                if (poolNumbersChanged) {
                    // The list is saved and the event fired before any phonebook work, so
                    // listeners see the new numbers even if the phonebook update fails.
                    poolNumbers = newPoolNumbers;
                    poolNumberStore.putObject(POOL_NUMBERS_KEY, poolNumbers);
                    poolNumbersChangedEvent.fire(null);

                    final PhonebookService phonebookService = ServiceFactory.getPhonebookService();
                    // New pool contacts are inserted only after every existing pool contact has
                    // been deleted. If deletion fails, only a log line is written, and the new
                    // list stays saved.
                    Futures.addCallback(phonebookService.deletePoolContacts(), new FutureCallback<Void>() {
                        @Override
                        public void onSuccess(@NonNull Void aVoid) {
                            WiccaLogger.debug(LOG_TAG, "Inserting pool numbers as Tellwave contacts");
                            phonebookService.insertPoolNumbers(poolNumbers, POOL_NUMBER_CONTACT_NAME, phoneNumberByteArray);
                            // After the phonebook insert, contacts-store entries whose saved
                            // number is one of the pool numbers are removed.
                            removeExistingPoolContacts(poolNumbers);
                        }

                        @Override
                        public void onFailure(@NonNull Throwable t) {
                            WiccaLogger.debug(LOG_TAG, "Deletion of pool numbers failed...");
                        }
                    });

                }
            }

            // The parameter has the same name as the field, so this method uses the list passed
            // in, not poolNumbers.
            private void removeExistingPoolContacts(final List<PhoneNumber> poolNumbers) {
                contactsStore.getAllContacts(new ICallback() {
                    @Override
                    public void onSuccess(Object o) {
                        // The raw payload is the contact list.
                        onSuccess((List<Contact>) o);
                    }

                    // Matching uses PhoneNumber equality through List.contains. deleteContacts
                    // gets no callback, and it is called even when the list to delete is empty.
                    public void onSuccess(List<Contact> contacts) {
                        List<Contact> contactsToDelete = new ArrayList<>();
                        for (Contact contact : contacts) {
                            if(poolNumbers.contains(contact.getSavedNumber())) {
                                WiccaLogger.info(LOG_TAG, "Deleting existing pool number from store: " +  contact.getSavedNumber());
                                contactsToDelete.add(contact);
                            }
                        }
                        contactsStore.deleteContacts(contactsToDelete, null);
                    }
                });
            }

            // On failure the stored pool numbers and phonebook contacts stay as they were.
            @Override
            public void onFailure(@NonNull Throwable t) {

            }
        });
    }

    /**
     * Call-log contacts are captured before all contacts are loaded. Lookups then run on the
     * background pool, off the loader's callback thread. A contact that appears in both sets is
     * requested twice.
     */
    private void populatePrices() {
        final Set<Contact> lruContacts = ringoCallLogService.getContacts();
        contactsStore.getAllContacts(new ICallback() {
            @Override
            public void onSuccess(Object o) {
                onContactsLoaded((List<Contact>) o);
            }

            public void onContactsLoaded(final List<Contact> contacts) {
                ExecutorUtils.runOnBackgroundPool(() -> syncContacts(contacts, lruContacts));
            }

            void syncContacts(List<Contact> allContacts, Set<Contact> lruContacts) {
                String activeCountry = zeusService.getProfile().getActiveCountry();
                List<CallFlowType> internationalCallFlows = configService.getInternationalCallFlows(activeCountry);
                List<CallFlowType> nationalCallFlows = configService.getNationalCallFlows(activeCountry);

                for (Contact contact : allContacts) {
                    syncContactPrices(contact, activeCountry, internationalCallFlows, nationalCallFlows);
                }
                for (Contact contact : lruContacts) {
                    syncContactPrices(contact, activeCountry, internationalCallFlows, nationalCallFlows);
                }
            }
        });
    }

    /**
     * Contacts in the active country are priced with each national flow, all others with each
     * international flow. The futures are discarded: these calls matter for creating resolvers and
     * starting lookups.
     */
    private void syncContactPrices(Contact contact, String activeCountry, List<CallFlowType> internationalCallFlows, List<CallFlowType> nationalCallFlows) {
        if (contact.getIsoCode().equals(activeCountry)) {
            for (CallFlowType callFlowType: nationalCallFlows) {
                getPrice(contact.getSavedNumber(), callFlowType);
            }
        } else {
            for (CallFlowType callFlowType: internationalCallFlows) {
                getPrice(contact.getSavedNumber(), callFlowType);
            }
        }
    }

    /**
     * Only resolvers already in the map are told to resync; those created later start from the
     * time savePriceChangeTime stored.
     */
    private void syncPriceResolvers(Long priceChangeTime) {
        WiccaLogger.debug(LOG_TAG, "Syncing all price resolvers");
        for (ConManPriceResolver priceResolver : isoToPriceResolverMap.values()) {
            priceResolver.scheduleSync(priceChangeTime);
        }
    }

    private void savePriceChangeTime(Long priceChangeTime) {
        conManStore.putLong(LAST_PRICE_CHANGE_TIME_KEY, priceChangeTime);
    }

    private long getLastPriceChangeTime() {
        return conManStore.getLong(LAST_PRICE_CHANGE_TIME_KEY);
    }

    /**
     * Static, so it works without an instance. It gathers every price-resolver store for each
     * ordered pair of supported countries (upper-cased) and three call flows, plus the conman,
     * pool-number and cached-client stores, then clears each one. Example: supported ["in", "us"]
     * gives 4 pairs times 3 flows, or 12 keys such as "conman_price_resolver_IN_US_" + flow.
     * getExistingStore can yield null for stores that were never opened, hence the null check.
     * Resolvers already in isoToPriceResolverMap stay in memory.
     */
    public static void clearAllStores() {
        List<String> supportedIsoCodes = ServiceFactory.getConfigService().getSupportedCountryCodes();
        Set<KeyValueStore> keyValueStores = new HashSet<>();
        for (String countryIso : supportedIsoCodes) {
            countryIso = countryIso.toUpperCase();
            for (String irsIso : supportedIsoCodes) {
                irsIso = irsIso.toUpperCase();
                keyValueStores.add(KVStoreManager.getExistingStore(buildStoreKey(PRICE_RESOLVER_PREFIX, countryIso, irsIso, CallFlowType.VOIP_OUT)));
                keyValueStores.add(KVStoreManager.getExistingStore(buildStoreKey(PRICE_RESOLVER_PREFIX, countryIso, irsIso, CallFlowType.CALL_BACK)));
                keyValueStores.add(KVStoreManager.getExistingStore(buildStoreKey(PRICE_RESOLVER_PREFIX, countryIso, irsIso, CallFlowType.CALL_OUT)));
            }
        }
        keyValueStores.add(KVStoreManager.getConmanStore());
        keyValueStores.add(KVStoreManager.openJsonStore(POOL_NUMBER_STORE_KEY));
        keyValueStores.add(KVStoreManager.openJsonStore(CACHED_CLIENT_STORE_KEY));
        for (KeyValueStore store : keyValueStores) {
            if (store != null) {
                store.clear();
            }
        }
    }

    /**
     * Only the prefix is joined without a separator: ("conman_price_resolver_", "IN", "US", F)
     * gives "conman_price_resolver_IN_US_" + F.
     */
    public static String buildStoreKey(String prefix, String callingIso, String numberIso, CallFlowType callFlowType) {
        return prefix + callingIso + "_" + numberIso + "_" + callFlowType;
    }

    /**
     * Clears stores named by the prefix plus a country alone, or a country followed directly by a
     * flow, along with the "conman_country" store. It does this once, guarded by
     * OLD_STORES_CLEARED. The log line is written on every call, even when nothing was cleared.
     */
    private void clearOldStores() {
        if (!conManStore.getBoolean(OLD_STORES_CLEARED)) {
            List<String> supportedIsoCodes = configService.getSupportedCountryCodes();
            Set<KeyValueStore> keyValueStores = new HashSet<>();
            for (String countryIso : supportedIsoCodes) {
                countryIso = countryIso.toUpperCase();
                keyValueStores.add(KVStoreManager.getExistingStore(PRICE_RESOLVER_PREFIX + countryIso));
                keyValueStores.add(KVStoreManager.getExistingStore(PRICE_RESOLVER_PREFIX + countryIso + CallFlowType.VOIP_OUT));
                keyValueStores.add(KVStoreManager.getExistingStore(PRICE_RESOLVER_PREFIX + countryIso + CallFlowType.CALL_BACK));
                keyValueStores.add(KVStoreManager.getExistingStore(PRICE_RESOLVER_PREFIX + countryIso + CallFlowType.CALL_OUT));
            }
            keyValueStores.add(KVStoreManager.getExistingStore("conman_country"));
            for (KeyValueStore store : keyValueStores) {
                if (store != null) {
                    store.clear();
                }
            }
            conManStore.putBoolean(OLD_STORES_CLEARED, true);
        }
        WiccaLogger.debug(LOG_TAG, "cleared all old stores");
    }
}
