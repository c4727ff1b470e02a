/*
 * Mirrors the device address book into the app's contact store, and writes pool numbers into the
 * device book. Construction fixes a sync start time, then either does a full import (holding
 * results until signup completes) or fetches a diff since the stored last-sync time. Each raw
 * number is parsed, filtered and turned into a Contact whose ID hashes the name and number, then
 * stored per device contact. The last-sync time is written once the store call for the highest
 * device contact ID succeeds. Favorites are imported once, guarded by a key-value flag, and a
 * device contact can be deleted by number and name.
 */
package co.prisalor.app.modules;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.phonebook.PhonebookClient;
import co.prisalor.phonebook.PhonebookClientListener;
import co.prisalor.phonebook.PhonebookWriter;
import co.prisalor.phonebook.models.PhonebookContact;
import co.prisalor.phonebook.models.PhonebookDiff;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/*
    This class relies on the following components:
    - the PhonebookClient, which provides access to the system contact book on the user's device
    - the ContactsStore, which provides access to the app's contact directory
    - the OnboardingService, which provides events tied to the completion of signup

    In normal operating mode, the PhonebookService listens to the OnboardingService's "signupCompleted" event,
    which indicates that the user has finished onboarding. When the PhonebookService sees this event, it uses the
    PhonebookClient to pull in all contacts. Assuming everything goes well, the PhonebookService will then insert
    those contacts into the ContactsStore.

    During this process, the PhonebookService needs to temporarily store the contacts being synced in memory until
    onboarding is completed.

    Once signup is completed and a sync has happened before, only the changes since the last sync are fetched
    from the PhonebookClient and applied to the ContactsStore.
 */

public class PhonebookService {

    private static final String LOG_TAG = PhonebookService.class.getSimpleName();

    /**
     * Tag passed to the writer; insert and delete both use it, so deletePoolContacts removes
     * exactly the entries that insertPoolNumbers wrote under this tag.
     */
    private static final String POOL_CONTACT_SYNC_KEY = "ringo_pool_contact";

    /**
     * Holds the syncStartTime of the last successful sync; a value of zero or below makes
     * startSync take the full-import path.
     */
    private static final String LAST_SYNC_KEY = "LAST_PHONEBOOK_SYNC_TIME_v2";

    /**
     * Set to true only after the favorites insert succeeds, so any failure leaves it unset and the
     * next instance retries the import.
     */
    private static final String HAS_IMPORTED_FAVORITES_KEY = "has_imported_favorites";

    /**
     * Contacts fetched before the user has a name, keyed by device contact ID as a string, so a
     * repeated ID keeps only the latest entry. The fetch callback and the signup handler both lock
     * on this map.
     */
    private final Map<String, PhonebookContact> phonebookContactsToBeUpdated;

    private PhoneNumberUtil phoneNumberUtil;

    private ContentResolver contentResolver;

    private KeyValueStore kvstore;

    private PhonebookClient phonebookClient;

    private ZeusService zeusService;

    private OnboardingService onboardingService;

    private ConManService conManService;

    private ConfundoService confundoService;

    private PhonebookWriter phonebookWriter;

    // Taken before any contacts are fetched, so changes made while a sync runs are fetched again.
    private final long syncStartTime;

    /**
     * All fields are assigned before the three calls at the end, because those calls start
     * asynchronous work whose callbacks read the fields. The order is: register the listener,
     * start the sync, then import favorites.
     */
    public PhonebookService(Context context,
                            KeyValueStore kvstore,
                            PhonebookClient phonebookClient,
                            ZeusService zeusService,
                            OnboardingService onboardingService,
                            ConManService conManService,
                            ConfundoService confundoService,
                            PhonebookWriter phonebookWriter) {

        this.phonebookContactsToBeUpdated = new HashMap<>();
        this.kvstore = kvstore;
        this.phonebookClient = phonebookClient;
        this.phoneNumberUtil = PhoneNumberUtil.getInstance();
        this.contentResolver = context.getContentResolver();
        this.zeusService = zeusService;
        this.onboardingService = onboardingService;
        this.conManService = conManService;
        this.confundoService = confundoService;
        this.phonebookWriter = phonebookWriter;
        // Fixed once per instance, so every updateLastSyncTime call from this instance writes this
        // same value.
        this.syncStartTime = System.currentTimeMillis();

        registerClientListener();
        startSync();
        importFavorites();
    }

    /**
     * Converts each number to its full-number string and passes photoUri and data through
     * unchanged to the writer, tagged with the pool key.
     */
    public void insertPoolNumbers(List<PhoneNumber> poolNumbers, String photoUri, byte[] data) {
        WiccaLogger.debug(LOG_TAG, "Need to insert {} numbers as pool numbers", poolNumbers.size());

        List<String> poolNumbersStr = new ArrayList<>();
        for (PhoneNumber number : poolNumbers) {
            poolNumbersStr.add(number.getFullNumber());
        }

        phonebookWriter.insertContacts(poolNumbersStr, photoUri, data, POOL_CONTACT_SYNC_KEY);
    }

    public ListenableFuture<Void> deletePoolContacts() {
        return phonebookWriter.deleteContacts(Arrays.asList(POOL_CONTACT_SYNC_KEY));
    }


    /**
     * Takes the full path when there is no user name or no positive last-sync time. Otherwise it
     * fetches only the changes since that time; for example, a stored value T leads to
     * fetchDiffSince(T).
     */
    private void startSync() {
        if (!onboardingService.hasUserName() || kvstore.getLong(LAST_SYNC_KEY) <= 0) {
            listenForSignupCompleted();
            // Runs right away even before signup. If the user has no name yet, the results are
            // parked in the pending map instead of being stored.
            importAllContacts();
        } else {
            // A fetch error is only logged. The last-sync time stays unchanged, so the next
            // instance asks for the same diff again.
            phonebookClient.fetchDiffSince(kvstore.getLong(LAST_SYNC_KEY), new ICallback<PhonebookDiff, String>() {
                @Override
                public void onError(String errorMessage) {
                    logFailure(errorMessage);
                }

                @Override
                public void onSuccess(PhonebookDiff diff) {
                    handleDiff(diff);
                }

                void handleDiff(PhonebookDiff diff) {
                    WiccaLogger.debug(LOG_TAG, "PhonebookDiff successfully fetched : " + diff);
                    scheduleDiffSync(diff);
                }

                void logFailure (String s) {
                    WiccaLogger.error(LOG_TAG, s);
                }
            });
        }
    }

    /**
     * Fetches every device contact. It reports the fetch duration as an analytics event, then
     * either schedules the first sync or parks the contacts, depending on whether the user has a
     * name.
     */
    private void importAllContacts() {
        WiccaLogger.debug(LOG_TAG, "Importing all contacts from the device phonebook");

        final long start = System.nanoTime();

        phonebookClient.fetchAllContacts(new ICallback<List<PhonebookContact>, String>() {
            @Override
            public void onError(String errorMessage) {
                logFailure(errorMessage);
            }

            @Override
            public void onSuccess(List<PhonebookContact> phonebookContacts) {
                handleContacts(phonebookContacts);
            }

            void handleContacts(List<PhonebookContact> contacts) {
                final long stop = System.nanoTime();
                // Converts nanoseconds to milliseconds by integer division; for example,
                // 2,500,000,000 ns becomes 2500 ms.
                final long fetchDeltaMillis = (stop - start) / 1000000;

                WiccaLogger.debug(LOG_TAG, "PhonebookContacts fetched : " + contacts.size());

                MedusaAnalyticsTracker.getInstance()
                        .enqueueEvent(new ResponsivenessEvent("time_import_contacts", fetchDeltaMillis));

                // The name check and the parking run under the same lock that onSignupCompleted
                // holds while it drains the map. A parked contact is therefore either flushed by
                // that handler or was never parked.
                synchronized (phonebookContactsToBeUpdated) {
                    if (onboardingService.hasUserName()) {
                        scheduleImport(contacts);
                    } else {
                        for (PhonebookContact phonebookContact : contacts) {
                            String contactId = String.valueOf(phonebookContact.getContactId());
                            phonebookContactsToBeUpdated.put(contactId, phonebookContact);
                        }
                    }
                }
            }

            void logFailure(String errorMessage) {
                WiccaLogger.error(LOG_TAG, errorMessage);
            }
        });
    }

    private void listenForSignupCompleted() {
        onboardingService.signupCompletedEvent.addHandler(new EventHandler<Void>() {
            @Override
            public void onEvent(Void aVoid) {
                onSignupCompleted(aVoid);
            }
        });
    }

    /**
     * Starts a fresh full fetch, then schedules the parked contacts for import. The map is copied
     * before clear() because the import runs later on a background thread.
     */
    private void onSignupCompleted(Void aVoid) {
        importAllContacts();

        synchronized (phonebookContactsToBeUpdated) {
            scheduleImport(new ArrayList<>(phonebookContactsToBeUpdated.values()));
            phonebookContactsToBeUpdated.clear();
        }
    }

    /**
     * Moves diff processing off the fetch callback onto the background pool.
     */
    private void scheduleDiffSync(final PhonebookDiff diff) {
        ExecutorUtils.runOnBackgroundPool(new Runnable() {
            @Override
            public void run() {
                syncDiff(diff);
            }
        });
    }

    /**
     * Removals finish before additions start, with additions in non-first-sync mode. The last-sync
     * time is written only after the additions report success.
     */
    private void syncDiff(final PhonebookDiff phonebookDiff) {
        removeContacts(phonebookDiff.getToBeRemoved(), new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                syncContacts(phonebookDiff.getToBeAddedOrUpdated(), false, new ICallback<Void, Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        WiccaLogger.debug(LOG_TAG, "Re-sync complete.");
                        updateLastSyncTime();
                    }
                });
            }
        });
    }

    /**
     * Runs the first sync on the background pool in insert-only mode.
     */
    private void scheduleImport(final List<PhonebookContact> contacts) {
        ExecutorUtils.runOnBackgroundPool(new Runnable() {
            @Override
            public void run() {
                performFirstSync(contacts);
            }
        });
    }

    private void performFirstSync(List<PhonebookContact> phonebookContacts) {
        syncContacts(phonebookContacts, true, new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                WiccaLogger.debug(LOG_TAG, "First sync complete. Voila.");
                updateLastSyncTime();
            }
        });
    }

    private void registerClientListener() {
        phonebookClient.addListener(new PhonebookClientListener() {
        });
    }

    /**
     * Deletes stored entries by device contact ID through the store obtained from ModuleFactory.
     */
    private void removeContacts(List<Long> contactIds, final ICallback<Void, Void> callback) {
        ModuleFactory.getContactsStore().deleteContactsByIds(contactIds, callback);
    }

    /**
     * Returns at once; the background task completes the future with true if a matching contact
     * was deleted, otherwise false.
     */
    public ListenableFuture<Boolean> deleteContactByNumber(final PhoneNumber number, final String name) {

        final SettableFuture<Boolean> future = SettableFuture.create();

        ExecutorUtils.runOnBackgroundPool(new Runnable() {
            @Override
            public void run() {
                deleteContactByNumberAsync(number, name, future);
            }
        });

        return future;
    }

    /**
     * Looks up device contacts by number and deletes every row whose display name equals the given
     * name, ignoring case. Each deletion uses the contact's lookup key, which removes the whole
     * contact. A SettableFuture keeps its first value, so the final set(false) only takes effect
     * when nothing matched. An exception is logged and also ends in false unless a deletion
     * already set true.
     */
    private void deleteContactByNumberAsync(final PhoneNumber number, final String name, SettableFuture future) {
        String value = number.toString();

        // Uri.encode keeps characters such as '+' intact inside the path segment of the filter
        // URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(value));

        Cursor cur = contentResolver.query(lookupUri, null, null, null, null);
        try {
            if (cur.moveToFirst()) {
                do {
                    String displayName = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    if (displayName.equalsIgnoreCase(name)) {
                        String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                        contentResolver.delete(uri, null, null);
                        future.set(true);
                    }
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
            WiccaLogger.exception(LOG_TAG, e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        future.set(false);
    }

    /**
     * Stores the time taken at construction rather than now. Edits made while the sync ran then
     * fall inside the next diff window.
     */
    private void updateLastSyncTime() {
        long currentSyncTime = syncStartTime;
        WiccaLogger.debug(LOG_TAG, "Updating last synced time to : " + currentSyncTime);
        kvstore.putLong(LAST_SYNC_KEY, currentSyncTime);
    }

    /**
     * Parses each number with the active country as the default region. It drops unparseable,
     * invalid, short, pool and mapped numbers, then groups the remaining Contacts by device
     * contact ID. Groups that include a number from another region are stored immediately with no
     * callback. The rest go into a TreeMap sorted by ID, and only the highest ID carries cb. For
     * example, domestic IDs 4, 9 and 12 lead to store(4, null), store(9, null) and store(12, cb).
     */
    private void syncContacts(
            List<PhonebookContact> phonebookContacts,
            boolean isFirstSync,
            ICallback<Void, Void> cb) {

        String regionCode = getRegionCode();

        NavigableMap<Long, List<Contact>> contacts = new TreeMap<>();

        long start = System.currentTimeMillis();

        WiccaLogger.debug(LOG_TAG, "Parsing all numbers");

        for (PhonebookContact phonebookContact : phonebookContacts) {

            List<Contact> contactsList = new ArrayList<>();
            // Becomes true if any kept number resolves to an ISO code other than the active
            // region.
            boolean changedRegion = false;

            for (String rawNumber : phonebookContact.getNumbers()) {

                Phonenumber.PhoneNumber number = null;

                try {
                    number = PhoneNumberBoilingUtils.parseNumber(rawNumber, regionCode);
                } catch (NumberParseException e) {
                    // unparseable numbers are skipped
                }

                // A number is skipped when it cannot be parsed, when it is not a valid number, or
                // when its national part is under seven digits.
                if (number == null || !PhoneNumberBoilingUtils.isValidPhonenumber(number) ||
                        isShortNumber(number.getNationalNumber())) {

                    continue;
                }

                // Converts to the app's PhoneNumber type, which the pool check, mapped check and
                // Contact constructor take.
                PhoneNumber n = PhoneNumberBoilingUtils.fromPhonenumber(number);

                if (isPoolNumber(n)) {
                    WiccaLogger.debug(LOG_TAG, "Ignoring pool number in phonebook: " + n);
                    continue;
                }

                if (isMappedNumber(n)) {
                    WiccaLogger.debug(LOG_TAG, "Ignoring mapped number in phonebook: " + n);
                    continue;
                }

                Contact c = toContact(phonebookContact, n);

                if (!c.getIsoCode().equals(regionCode)) {
                    changedRegion = true;
                }

                contactsList.add(c);
            }

            // The list may be empty when every number was filtered out. In a diff sync, an empty
            // list makes storeContacts delete all stored entries for that device ID.
            if (changedRegion) {
                // Fire off requests asynchronously
                // We don't deal with the callback in this case
                storeContacts(phonebookContact.getContactId(), contactsList, isFirstSync, null);
            } else {
                contacts.put(phonebookContact.getContactId(), contactsList);
            }
        }

        WiccaLogger.debug(LOG_TAG, "All international contacts should now be there.");
        WiccaLogger.debug(LOG_TAG, "Parsing took: " + (System.currentTimeMillis() - start));

        // Fire off requests for the remaining contacts
        // Only the last entry gets the callback

        boolean invoked = false;

        for (long key : contacts.keySet()) {
            // lastEntry() returns the largest ID in the map, so exactly one store call in this
            // loop receives cb.
            if (key == contacts.lastEntry().getKey()) {
                storeContacts(key, contacts.get(key), isFirstSync, cb);
                invoked = true;
            } else {
                storeContacts(key, contacts.get(key), isFirstSync, null);
            }
        }

        // Covers an empty map, such as an empty diff or a batch where every contact has a foreign
        // number. cb still fires, so the last-sync time is still written.
        if (!invoked) {
            cb.onSuccess(null);
        }
    }

    /**
     * On first sync, inserts the entries as they are. Otherwise it loads the stored entries for
     * the device ID, deletes those whose ID is gone and inserts those that are new or renumbered.
     * If that lookup fails, it falls back to inserting everything.
     */
    private void storeContacts(long contactId,
                               final List<Contact> contactsToBeAdded,
                               boolean isFirstSync, final ICallback<Void, Void> cb) {

        final ContactsStore contactsStore = ModuleFactory.getContactsStore();

        if (isFirstSync) {
            contactsStore.insertContacts(contactsToBeAdded, cb);
        } else {
            contactsStore.getContactsByContactId(contactId, new ICallback<List<Contact>, Void>() {
                @Override
                public void onError(Void aVoid) {
                    contactsStore.insertContacts(contactsToBeAdded, cb);
                }

                @Override
                public void onSuccess(List<Contact> existingContacts) {
                    // changedContacts holds incoming entries that are new or whose number differs.
                    // removedContacts holds stored entries whose ID is no longer present.
                    List<Contact> changedContacts = findChangedContacts(existingContacts, contactsToBeAdded);
                    List<Contact> removedContacts = findRemovedContacts(existingContacts, contactsToBeAdded);

                    // An edited number yields a new ID, so the old entry lands in the removed list
                    // and the new one in the changed list. For example, if favorite "Ana" changes
                    // her number, the new entry shares her name and inherits the favorite flag.
                    for (Contact changed : changedContacts) {
                        for (Contact removedContact : removedContacts) {
                            /*
                             * Contacts are matched on the name only, and marked as favorite if they were.
                             */
                            if (removedContact.getName().equals(changed.getName()) && removedContact.isFavorite()) {
                                changed.setFavorite(true);
                            }
                        }
                    }

                    // The insert runs only when the delete succeeds, so a failed delete leaves the
                    // changed entries unstored.
                    contactsStore.deleteContacts(removedContacts, new ICallback<Void, Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            contactsStore.insertContacts(changedContacts, cb);
                        }
                    });
                }
            });
        }
    }

    /**
     * Copies the device contact ID, name and favorite flag, and resolves the ISO code from the
     * number with the active country as fallback.
     */
    private Contact toContact(PhonebookContact phonebookContact, PhoneNumber number) {

        long id = computeContactId(phonebookContact, number);

        /*
            The ID is generated from the combination of name and phone number of the contact.

            Note: This means that if a contact's name is changed, then a same number will show up as new contact.
         */

        return new Contact(id,
                phonebookContact.getContactId(),
                phonebookContact.getName(),
                number,
                PhoneNumberBoilingUtils.getRegionCode(number,getRegionCode()),
                phonebookContact.isFavorite());
    }

    /**
     * The result is an int hash widened to long, so it can be negative and two different
     * name-number pairs can share an ID. For example, name "Ana", country code 1 and national
     * number 5551234567 hash the string "Ana15551234567".
     */
    private long computeContactId(PhonebookContact phonebookContact, PhoneNumber number) {

        /*
        The ID is Java's built-in hashCode() of the name together with the full number
        (i.e. country code + national number).
         */

        return (phonebookContact.getName() + number.getCountryCode() + number.getNationalNumber()).hashCode();
    }

    /**
     * Membership depends on PhoneNumber's equals matching the entries that ConManService returns.
     */
    private boolean isPoolNumber(PhoneNumber number) {
        return conManService.getPoolNumbers().contains(number);
    }

    private boolean isMappedNumber(PhoneNumber number) {
        return confundoService.isCallerMapped(number);
    }

    /**
     * Counts the digits of the numeric national part, which has no leading zeros. For example,
     * 123456 has six digits and counts as short, while 1234567 does not.
     */
    private boolean isShortNumber(Long nationalNumber) {
        return String.valueOf(nationalNumber).length() < 7;
    }

    /**
     * The active country of the current profile, used both as the default parse region and as the
     * fallback ISO code.
     */
    private String getRegionCode() {
        return zeusService.getProfile().getActiveCountry();
    }

    /**
     * An incoming entry counts as changed when no stored entry has its ID, or when the stored
     * entry with its ID has a different saved number. An incoming entry that matches in both ID
     * and saved number is left out.
     */
    private static List<Contact> findChangedContacts(List<Contact> oldContacts, List<Contact> newContacts) {
        List<Contact> changedContacts = new ArrayList<Contact>();

        for (Contact newContact : newContacts) {
            boolean isChanged = true;

            for (Contact oldContact : oldContacts) {
                // Reassigned on each stored entry, and the loop breaks on the first ID match.
                // After the loop it is true only when no stored entry had the same ID.
                isChanged = oldContact.getId() != newContact.getId();

                if (!isChanged) {
                    if (!oldContact.getSavedNumber().equals(newContact.getSavedNumber())) {
                        changedContacts.add(newContact);
                    }
                    break;
                }
            }

            if (isChanged) {
                changedContacts.add(newContact);
            }
        }

        return Collections.unmodifiableList(changedContacts);
    }

    /**
     * A stored entry counts as removed when no incoming entry has the same ID; with an empty
     * incoming list, every stored entry is removed.
     */
    private static List<Contact> findRemovedContacts(List<Contact> oldContacts, List<Contact> newContacts) {
        List<Contact> removedContacts = new ArrayList<Contact>();

        for (Contact oldContact : oldContacts) {
            boolean isRemoved = true;

            for (Contact newContact : newContacts) {
                if (oldContact.getId() == newContact.getId()) {
                    isRemoved = false;
                }
            }

            if (isRemoved) {
                removedContacts.add(oldContact);
            }
        }

        return Collections.unmodifiableList(removedContacts);
    }

    /**
     * Runs only while the flag is unset. It parses and filters favorite numbers as syncContacts
     * does, then inserts them without comparing against stored entries.
     */
    private void importFavorites() {
        if (!kvstore.getBoolean(HAS_IMPORTED_FAVORITES_KEY)) {
            Futures.addCallback(phonebookClient.fetchFavorites(), new FutureCallback<List<PhonebookContact>>() {
                @Override
                public void onSuccess(List<PhonebookContact> result) {
                    final ContactsStore contactsStore = ModuleFactory.getContactsStore();

                    String regionCode = getRegionCode();
                    List<Contact> contactsToBeAdded = new ArrayList<>();

                    for (PhonebookContact phonebookContact : result) {
                        for (String rawNumber : phonebookContact.getNumbers()) {
                            Phonenumber.PhoneNumber number = null;

                            try {
                                number = PhoneNumberBoilingUtils.parseNumber(rawNumber, regionCode);
                            } catch (NumberParseException e) {
                                // unparseable numbers are skipped
                            }

                            if (number == null || !PhoneNumberBoilingUtils.isValidPhonenumber(number) ||
                                    isShortNumber(number.getNationalNumber())) {

                                continue;
                            }

                            PhoneNumber n = PhoneNumberBoilingUtils.fromPhonenumber(number);

                            if (isPoolNumber(n)) {
                                WiccaLogger.debug(LOG_TAG, "Ignoring pool number in phonebook: " + n);
                                continue;
                            }

                            Contact c = toContact(phonebookContact, n);
                            contactsToBeAdded.add(c);

                            WiccaLogger.debug(LOG_TAG, "Adding contact: {}" + c);
                        }
                    }

                    // The flag is set only in onSuccess; onError just logs, so the import is tried
                    // again on the next construction.
                    contactsStore.insertContacts(contactsToBeAdded, new ICallback<Void, Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            WiccaLogger.debug(LOG_TAG, "Succesfully imported favorites from system phonebook");
                            kvstore.putBoolean(HAS_IMPORTED_FAVORITES_KEY, true);
                        }

                        @Override
                        public void onError(Void v) {
                            WiccaLogger.debug(LOG_TAG, "Failed");
                        }
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    // A fetch failure leaves the flag unset, so the next instance fetches
                    // favorites again.
                    WiccaLogger.debug(LOG_TAG, "Failed to get favorite contacts. Error: {}", t.getMessage());
                }
            });
        }
    }
}
