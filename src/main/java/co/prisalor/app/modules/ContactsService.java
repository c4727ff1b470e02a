/*
 * Keeps the app's contact stores in step with the device phonebook and writes or deletes phonebook
 * entries on request. Each sync picks one of three paths: a full import when the user is signed
 * out or has never synced, a full import after an upgrade from a non-invite version, or otherwise
 * a diff since the stored last-sync time. Full imports made while signed out are held in a map
 * keyed by phonebook contact id and flushed once signup completes. Every applied diff deletes
 * stale rows, then inserts numbers split into local and international contacts, and finally
 * records the sync time.
 */
package co.prisalor.app.modules;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.invites.contacts.LocalContact;
import co.prisalor.app.invites.contacts.LocalContactsStore;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.phonebook.PhonebookClient;
import co.prisalor.phonebook.models.PhonebookContact;
import co.prisalor.phonebook.models.PhonebookDiff;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsService {
    private static final String LOG_TAG = ContactsService.class.getSimpleName();

    /**
     * Key for the millis timestamp of the last completed diff application; a stored value of zero
     * or less sends the next sync down the full-import path.
     */
    private static final String LAST_SYNC_KEY = "LAST_PHONEBOOK_SYNC_TIME";

    // Tracks the contacts from the device phonebook that need to be processed.
    private final Map<String, PhonebookContact> _phonebookContactsToBeUpdated = new HashMap<>();
    /**
     * Makes sure the signup handler is registered once, since sync runs again on every phonebook
     * change notification.
     */
    private final AtomicBoolean _signInHandlerAdded = new AtomicBoolean(false);
    private ContentResolver _contentResolver;
    private KeyValueStore _kvstore;
    private PhonebookClient _phonebookClient;
    private PhoneNumberUtil _phoneNumberUtil;
    private ZeusService _zeusService;
    private OnboardingService _onboardingService;
    private ConManService _conManService;

    public ContactsService(final Context context,
                           final KeyValueStore kvstore,
                           final PhonebookClient phonebookClient,
                           final ZeusService zeusService,
                           final OnboardingService onboardingService,
                           final ConManService conManService) {

        _kvstore = kvstore;
        _phonebookClient = phonebookClient;
        _phoneNumberUtil = PhoneNumberUtil.getInstance();
        _contentResolver = context.getContentResolver();
        _zeusService = zeusService;
        _onboardingService = onboardingService;
        _conManService = conManService;
        // The listener is added before the first sync, so a phonebook change during startup also
        // triggers a sync.
        addListenerToPhonebookClient();
        syncDevicePhonebookWithStore();
    }

    /**
     * Builds a four-step batch: one raw contact row, then name, mobile number and photo rows, all
     * tied to that raw contact. The batch runs on the background pool, and the future completes
     * with null on success or with the provider's exception.
     */
    public ListenableFuture<Void> addContactToPhonebook(final Contact contact) {
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();

        // Index of the raw contact insert, referenced by the data rows below
        final int rawContactIndex = ops.size();

        // Null account type and name create a raw contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // The back reference fills the raw contact id with the id produced by operation 0, which
        // is the raw contact insert above; reordering the list would make it point at the wrong
        // result.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                        rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName())
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactIndex)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contact.getSavedNumber().getFullNumber())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        // Marks the avatar as the contact's super-primary photo, so the phonebook uses it as the
        // default picture.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        rawContactIndex)
                .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, contact.getAvatar())
                .build());

        final SettableFuture<Void> future = SettableFuture.create();
        ExecutorUtils.onBackgroundPool(() -> {
            try {
                _contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
                WiccaLogger.logD(LOG_TAG, "Contact added successfully: " + contact.getSavedNumber());
                future.set(null);
            } catch (final RemoteException | OperationApplicationException e) {
                WiccaLogger.logE(LOG_TAG, e);
                future.setException(e);
            }
        });

        return future;
    }

    /**
     * Finds phonebook rows matching the number, then deletes every match whose display name equals
     * the given name ignoring case. The future becomes true when at least one match was deleted,
     * and false otherwise or when the query throws.
     */
    public ListenableFuture<Boolean> deleteContact(final PhoneNumber phoneNumber, final String name) {
        final SettableFuture<Boolean> future = SettableFuture.create();
        ExecutorUtils.onBackgroundPool(() -> {
            final String phone = phoneNumber.toString();
            // PhoneLookup matches on the number itself, so the same number saved under several
            // contacts yields several rows to check by name.
            final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            final Cursor cursor = _contentResolver.query(contactUri, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        final String foundName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        if (foundName.equalsIgnoreCase(name)) {
                            final String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            _contentResolver.delete(uri, null, null);
                            // The loop keeps going after a match, so several contacts with the
                            // same number and name are all deleted.
                            future.set(true);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (final Exception e) {
                WiccaLogger.logE(LOG_TAG, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // SettableFuture ignores a second set, so this false only takes effect when no
            // matching row was deleted above.
            future.set(false);
        });

        return future;
    }

    final void syncDevicePhonebookWithStore() {
        // Signed-out users, and users with no recorded sync, get a full import plus the signup
        // handler, which adds the buffered contacts once the account exists.
        if (!_onboardingService.isSignedIn() || _kvstore.getLong(LAST_SYNC_KEY) <= 0) {
            setupHandlerToSyncPhonebookContactsOnSignIn();
            importAllPhonebookContacts();
        }
        else if (WiccaApplication.getInstance().hasVersionUpgradedFromNonInviteVersion()){
            importAllPhonebookContacts();
        }
        else {
            // Asks the phonebook client only for changes after the last sync time; an error is
            // logged and the stored time stays the same, so the next sync covers the same window
            // again.
            _phonebookClient.getPhonebookDiffSince(_kvstore.getLong(LAST_SYNC_KEY), new ICallback<PhonebookDiff, String>() {
                @Override
                public void onSuccess(final PhonebookDiff phonebookDiff) {
                    WiccaLogger.logD(LOG_TAG, "PhonebookDiff successfully fetched : " + phonebookDiff);
                    applyPhonebookDiffToStore(phonebookDiff);
                }

                @Override
                public void onError(final String result) {
                    WiccaLogger.logE(LOG_TAG, result);
                }
            });
        }
    }

    /**
     * Reads every phonebook contact. When signed in, the list goes to the store as a diff with
     * nothing removed; otherwise it is buffered until signup completes.
     */
    private void importAllPhonebookContacts() {
        WiccaLogger.logD(LOG_TAG, "Importing all contacts from the device phonebook");
        final long start = System.nanoTime();
        _phonebookClient.getAllPhonebookContacts(new ICallback<List<PhonebookContact>, String>() {
            @Override
            public void onSuccess(final List<PhonebookContact> phonebookContacts) {
                // Nanoseconds divided by 1,000,000 give the elapsed milliseconds reported to
                // analytics; for example 250,000,000 ns becomes 250.
                final long time = (System.nanoTime() - start) / 1000000;
                WiccaLogger.logD(LOG_TAG, "PhonebookContacts fetched : " + phonebookContacts.size());
                MedusaAnalyticsTracker.getInstance().sendEvent(new ResponsivenessEvent("time_import_contacts", time));
                synchronized (_phonebookContactsToBeUpdated) {
                    // The sign-in check is made under the buffer lock, so it cannot interleave
                    // with the signup handler copying and clearing the buffer.
                    if (_onboardingService.isSignedIn()) {
                        final PhonebookDiff phonebookDiff = new PhonebookDiff(phonebookContacts, new ArrayList<Long>());
                        applyPhonebookDiffToStore(phonebookDiff);
                    } else {
                        for (final PhonebookContact phonebookContact : phonebookContacts) {
                            final String key = String.valueOf(phonebookContact.getContactId());
                            _phonebookContactsToBeUpdated.put(key, phonebookContact);
                        }
                    }
                }
            }

            @Override
            public void onError(final String result) {
                WiccaLogger.logE(LOG_TAG, result);
            }
        });
    }

    /**
     * Register a handler to sync phonebook contacts after sign in.
     * <p>
     * When the user is not signed in, phonebook contacts are not imported to the contacts store.
     * <p>
     * Instead, they are maintained in a map of PhonebookContacts keyed by contact id.
     * <p>
     * When user signs in, this handler is invoked and they are imported to the contacts store.
     */
    private void setupHandlerToSyncPhonebookContactsOnSignIn() {
        // compareAndSet lets exactly one caller go past this point; later calls return without
        // adding another handler.
        if (!_signInHandlerAdded.compareAndSet(false, true)) {
            return;
        }
        _onboardingService.signupCompletedEvent.addHandler((event) -> {
            synchronized (_phonebookContactsToBeUpdated) {
                // Copies the buffered values before the diff runs on the background pool, so
                // clearing the map right after does not empty the list being applied.
                final ArrayList<PhonebookContact> toBeAddedOrUpdated = new ArrayList<>(_phonebookContactsToBeUpdated.values());
                final PhonebookDiff phonebookDiff = new PhonebookDiff(toBeAddedOrUpdated, new ArrayList<>());
                applyPhonebookDiffToStore(phonebookDiff);
                _phonebookContactsToBeUpdated.clear();
            }
        });
    }

    /**
     * Runs three store steps in a chain on the background pool: delete removed ids from the
     * contacts store, delete both removed and changed ids from the local store, then insert the
     * added or updated contacts. Only when insertion reports success is the sync time moved
     * forward.
     */
    private void applyPhonebookDiffToStore(final PhonebookDiff phonebookDiff) {
        ExecutorUtils.onBackgroundPool(() -> {
            // A fresh list is needed because changed contact ids are added to it; the local store
            // loses all their old rows, so numbers taken out of a contact do not linger there.
            final List<Long> localIdsToBeRemoved = new ArrayList<>(phonebookDiff.getToBeRemoved());
            for (final PhonebookContact phonebookContact : phonebookDiff.getToBeAddedOrUpdated()) {
                localIdsToBeRemoved.add(phonebookContact.getContactId());
            }
            // Only ids removed from the phonebook are deleted here; changed contacts in the
            // contacts store are reconciled per contact in addOrUpdateInternationalContactsToStore
            // instead.
            deleteContactsFromStore(phonebookDiff.getToBeRemoved(), new ICallback<Void, Void>() {
                @Override
                public void onSuccess(final Void result) {
                    ModuleFactory.getLocalContactsStoreModule().deleteMultiple(localIdsToBeRemoved, new ICallback<Void, Void>() {
                        @Override
                        public void onSuccess(final Void result) {
                            insertContactsToStore(phonebookDiff.getToBeAddedOrUpdated(), new ICallback<Void, Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    updateLastSyncedTime();
                                }
                            });
                        }
                    });
                }
            });
        });
    }

    /**
     * Any change the phonebook client reports re-runs the whole sync decision, not just the diff
     * path.
     */
    private void addListenerToPhonebookClient() {
        _phonebookClient.addListener(() -> syncDevicePhonebookWithStore());
    }

    private void deleteContactsFromStore(final List<Long> contactIdsToBeRemoved,
                                         final ICallback<Void, Void> callback) {
        final ContactsStore contactsStore = ModuleFactory.getContactsStoreModule();
        contactsStore.deleteMultiple(contactIdsToBeRemoved, callback);
    }

    private void updateLastSyncedTime() {
        final long lastSyncedTime = System.currentTimeMillis();
        WiccaLogger.logD(LOG_TAG, "Updating last synced time to : " + lastSyncedTime);
        _kvstore.putLong(LAST_SYNC_KEY, lastSyncedTime);
    }

    /**
     * Sorts each phonebook number by the active profile country. Unparseable numbers, numbers with
     * no region or not possible, national numbers under seven digits, and pool numbers are
     * dropped. Numbers from another region become international Contacts, and same-region numbers
     * that are not fixed line become LocalContacts. The callback fires after the local store
     * insert.
     */
    private void insertContactsToStore(final List<PhonebookContact> phonebookContacts, final ICallback<Void, Void> cb) {
        final Multimap<Long, LocalContact> localContactsMap = HashMultimap.create();

        for (PhonebookContact phonebookContact : phonebookContacts) {
            final List<Contact> internationalContacts = new ArrayList<>();
            for (final String phoneNumber : phonebookContact.getNumbers()) {
                Phonenumber.PhoneNumber number = null;
                try {
                    // Numbers without a country prefix are read as numbers of the profile's active
                    // country.
                    number = PhoneNumberBoilingUtils.convertToLibPhoneNumber(phoneNumber, getISOCountry());
                } catch (NumberParseException e) {
                    WiccaLogger.logE(LOG_TAG, "Error parsing number : " + phoneNumber);
                }
                if (number != null && isValidNumber(number) && !isShortCode(number.getNationalNumber())) {
                    final PhoneNumber pNumber = PhoneNumberBoilingUtils.convertToPhoneNumber(number);
                    if (isPoolNumber(pNumber)) {
                        WiccaLogger.logD(LOG_TAG, "Ignoring pool number in phonebook: " + pNumber);
                    } else if (isInternationalNumber(number)) {
                        final Contact contact = convertToInternationalContact(phonebookContact, pNumber);
                        internationalContacts.add(contact);
                    } else if (!_phoneNumberUtil.getNumberType(number).equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
                        final LocalContact contact = convertToLocalContact(phonebookContact, pNumber);
                        localContactsMap.put(phonebookContact.getContactId(), contact);
                    }
                }
            }
            // Called even when the list is empty, so stored international numbers that the contact
            // no longer has are deleted.
            addOrUpdateInternationalContactsToStore(phonebookContact.getContactId(), internationalContacts);
        }

        // Local contacts from every phonebook contact are written in one batch at the end, while
        // international ones are written per contact above.
        addOrUpdateLocalContactsToStore(localContactsMap, cb);
    }

    /**
     * Replaces each phonebook contact's local rows wholesale: all rows for the contact ids are
     * deleted, then all new LocalContacts are inserted. The log count is phonebook contacts, not
     * numbers.
     */
    private void addOrUpdateLocalContactsToStore(final Multimap<Long, LocalContact> localContactsMap, final ICallback<Void, Void> cb) {
        WiccaLogger.logD(LOG_TAG, "Adding " + localContactsMap.keySet().size() + " contacts to local store.");
        final LocalContactsStore localContactsStore = ModuleFactory.getLocalContactsStoreModule();

        List<Long> contactIds = new ArrayList<>();
        List<LocalContact> localContacts = new ArrayList<>();
        contactIds.addAll(localContactsMap.keySet());
        localContacts.addAll(localContactsMap.values());

        localContactsStore.deleteMultiple(contactIds, new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void result) {
                localContactsStore.insertMultiple(localContacts, cb);
            }
        });
    }

    /**
     * Reconciles one phonebook contact's international numbers with what the contacts store
     * already holds: new or changed entries are inserted and entries no longer present are
     * deleted. If reading the stored entries fails, every given contact is inserted without
     * comparison.
     */
    private void addOrUpdateInternationalContactsToStore(final long contactId, final List<Contact> contactsToBeAdded) {
        final ContactsStore contactsStore = ModuleFactory.getContactsStoreModule();
        contactsStore.getByContactId(contactId, new ICallback<List<Contact>, Void>() {
            @Override
            public void onSuccess(final List<Contact> syncedContacts) {
                final List<Contact> changedContacts = filterChangedContacts(syncedContacts, contactsToBeAdded);
                final List<Contact> deletedContacts = filterDeletedContacts(syncedContacts, contactsToBeAdded);

                contactsStore.insertMultiple(changedContacts, null);
                contactsStore.delete(deletedContacts, null);
            }

            @Override
            public void onError(Void aVoid) {
                contactsStore.insertMultiple(contactsToBeAdded, null);
            }
        });
    }

    private boolean isValidNumber(final Phonenumber.PhoneNumber number) {
        final String regionCode = _phoneNumberUtil.getRegionCodeForNumber(number);
        // A region code is also required, so isInternationalNumber never compares the active
        // country against null.
        return _phoneNumberUtil.isPossibleNumber(number) && regionCode != null;
    }

    private Contact convertToInternationalContact(final PhonebookContact contact, final PhoneNumber phoneNumber) {
        final long id = generateContactId(contact, phoneNumber);
        return new Contact(id, contact.getContactId(), contact.getName(), phoneNumber, null, false);
    }

    private LocalContact convertToLocalContact(final PhonebookContact contact, final PhoneNumber phoneNumber) {
        final long id = generateContactId(contact, phoneNumber);
        return new LocalContact(id, contact.getContactId(), contact.getName(), phoneNumber, false, false, getAvatar(contact.getContactId()));
    }

    /**
     * The result is the hashCode of the id string built from the phonebook contact id and the
     * number, widened from int to long. String.hashCode is fixed by the language, so the same
     * contact and number always give the same id across runs, and the diff filters below rely on
     * that.
     */
    private static long generateContactId(final PhonebookContact contact, final PhoneNumber phoneNumber) {
        // Combine the phonebook contact id with the phone number to generate a
        // unique id for the contact.
        // (Multiple phone numbers per contact)
        String uniqueContactId = contact.getContactId() + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        return uniqueContactId.hashCode();
    }

    private boolean isInternationalNumber(final Phonenumber.PhoneNumber number) {
        final String regionCode = _phoneNumberUtil.getRegionCodeForNumber(number);
        // For example, with active country "US", a number whose region is "GB" counts as
        // international and one whose region is "US" does not.
        return !getISOCountry().equals(regionCode);
    }

    private boolean isPoolNumber(final PhoneNumber pNumber) {
        return _conManService.getPoolNumbers().contains(pNumber);
    }

    /**
     * Counts the digits of the national number as a long, so leading zeros are not counted; for
     * example 12345 has five digits and is treated as a short code, while 5551234 has seven and is
     * kept.
     */
    private boolean isShortCode(final Long number) {
        return String.valueOf(number).length() < 7;
    }

    private String getISOCountry() {
        return _zeusService.getProfile().getActiveCountry();
    }

    /**
     * Reads the photo blob from the contact's photo directory, which holds the contact's
     * thumbnail. Returns null when the query gives no cursor, no row or an empty blob.
     */
    private byte[] getAvatar(final Long contactId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUriWithAppend = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = _contentResolver.query(photoUriWithAppend,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);

                if (data != null) {
                    return data;
                }
            }

        } finally {
            cursor.close();
        }

        return null;
    }

    /**
     * Returns the new contacts whose id has no stored match, plus those whose stored match differs
     * in name or avatar. For example, stored {A named "Ann"} and new {A named "Anne", B} gives [A,
     * B]; if A still had "Ann" and the same avatar, only B. The list returned cannot be modified.
     */
    private static List<Contact> filterChangedContacts(final List<Contact> syncedContacts, final List<Contact> unSyncedContacts) {
        boolean isNewContact;
        final List<Contact> contactsToBeInserted = new ArrayList<>();

        for (final Contact unSyncedContact : unSyncedContacts) {
            isNewContact = true;
            for (final Contact syncedContact : syncedContacts) {
                // Each stored contact is compared in turn; the break on the first id match keeps
                // isNewContact false, and if no id matches it ends true, which is also the case
                // when nothing is stored.
                isNewContact = (syncedContact.getId() != unSyncedContact.getId());
                if (!isNewContact) {
                    final boolean hasNameChanged =
                            !syncedContact.getName().equals(unSyncedContact.getName());
                    final boolean hasAvatarChanged =
                            !Arrays.equals(syncedContact.getAvatar(), unSyncedContact.getAvatar());

                    if (hasNameChanged || hasAvatarChanged) {
                        contactsToBeInserted.add(unSyncedContact);
                    }
                    break;
                }
            }
            if (isNewContact) {
                contactsToBeInserted.add(unSyncedContact);
            }
        }

        return Collections.unmodifiableList(contactsToBeInserted);
    }

    /**
     * Returns the stored contacts whose id appears in none of the new contacts, for example stored
     * {A, B} against new {B} gives [A]; a new list that is empty marks every stored contact as
     * deleted.
     */
    private static List<Contact> filterDeletedContacts(final List<Contact> syncedContacts,
                                                       final List<Contact> unSyncedContacts) {

        boolean isDeleted;

        final List<Contact> deletedContacts = new ArrayList<>();

        for (final Contact syncedContact : syncedContacts) {
            isDeleted = true;
            for (final Contact unSyncedContact : unSyncedContacts) {
                if (syncedContact.getId() == unSyncedContact.getId()) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted) {
                deletedContacts.add(syncedContact);
            }
        }

        return deletedContacts;
    }
}
