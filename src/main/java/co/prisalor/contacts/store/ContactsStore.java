/*
 * Wraps ContactsSqlStore with a bounded phone-number cache and a change event. Reads and cursor
 * queries pass straight through to the SQL store, while number lookups check the cache first and
 * fill it from the store's answer. Insert and delete calls go to the store. Only when the store
 * reports success do they clear the whole cache, queue a ChangedContacts dispatch on
 * contactStoreUpdateEvent and then call the caller's onSuccess. Results reach callers through
 * ICallback or ListenableFuture, as the SQL store delivers them.
 */
package co.prisalor.contacts.store;

import android.database.Cursor;

import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.store.sql.SqlDb;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.threading.ThrottledEvent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class ContactsStore {
    private final static String LOG_TAG = ContactsStore.class.getSimpleName();
    /**
     * Maps a formatted phone number to its contact, or to the NullContact marker when the store
     * had none. Guava evicts entries once the cache nears 500, and every successful insert or
     * delete empties it.
     */
    private final Cache<String, Contact> phoneNumberToContactCache;
    private ContactsSqlStore store;

    // Events
    public ThrottledEvent<ChangedContacts> contactStoreUpdateEvent =
            new ThrottledEvent<>("ContactStoreUpdated", 1_000);

    /**
     * The cache starts empty and is filled only through lookupContactByNumber.
     */
    public ContactsStore(SqlDb db) {
        this.store = ContactsSqlStore.getInstance(db);
        this.phoneNumberToContactCache = CacheBuilder.newBuilder().maximumSize(500).build();
    }

    /**
     * The cache is cleared and the update event fired only after the store reports success; on
     * failure cb gets onError instead.
     */
    public void deleteContacts(List<Contact> contacts, ICallback<Void, Void> cb) {
        store.deleteContacts(contacts, new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void data) {
                onDone(data);
            }

            @Override
            public void onError(Void data) {
                // An error skips clearCache and the event, so cached entries outlive a failed
                // delete.
                if (cb != null)
                    cb.onError(data);
            }

            // The event reports the caller's own list as deleted, not rows read back from the
            // store.
            public void onDone(Void data) {
                ChangedContacts changedContacts =
                        new ChangedContacts(contacts, ChangedContacts.Status.deleted);

                // Cleared before the event is queued, so lookups made by listeners go to the store
                // rather than to old entries.
                clearCache();
                notifyContactsChanged(changedContacts, cb);
            }
        });
    }

    /**
     * Goes to the store every time; only number lookups use the cache.
     */
    public void getContactById(long contactId, ICallback<Contact, Void> callback) {
        store.findContact(contactId, callback);
    }

    public void getContactsByContactId(long contactId, ICallback<List<Contact>, Void> callback) {
        store.findContactsByContactId(contactId, callback);
    }

    /**
     * Uses the number's formatted form as the key, the same form onFound caches a found contact
     * under.
     */
    public void getContactByNumber(PhoneNumber number, ICallback<Contact, Void> callback) {
        lookupContactByNumber(number.getFormattedNumber(), callback);
    }

    /**
     * Only a real contact in the cache answers at once; a miss or the NullContact marker
     * (getCachedContact turns both into null) goes to the store. A found contact is cached under
     * its own saved formatted number, so if the caller passed, say, an unformatted string, later
     * calls with that same string still miss. A number with no contact is cached as NullContact
     * under the string given, but the marker is read back as a miss, so the store is asked again
     * each time.
     */
    public void lookupContactByNumber(String number, final ICallback<Contact, Void> callback) {
        Contact contact = getCachedContact(number);
        if(contact == null) {
            store.findContactByNumber(number, new ICallback<Contact, Void>() {
                @Override
                public void onError(Void data) {
                    onNotFound(data);
                }

                @Override
                public void onSuccess(Contact data) {
                    onFound(data);
                }

                public void onFound(Contact contact) {
                    cachePhoneNumber(contact.getSavedNumber().getFormattedNumber(), contact);
                    callback.onSuccess(contact);
                }

                public void onNotFound(Void result) {
                    cachePhoneNumber(number,
                            NullContact.getInstance());
                    callback.onError(result);
                }
            });
        } else {
            // A cache hit calls back synchronously on the caller's thread, before this method
            // returns.
            callback.onSuccess(contact);
        }
    }

    public void getAllContacts(ICallback<List<Contact>, Void> callback) {
        store.getAllContacts(callback);
    }

    /**
     * startTime is taken before the store call, so the trace in onDone covers the whole
     * asynchronous insert. The event labels every contact in the input list added_or_updated.
     */
    public void insertContacts(final List<Contact> contacts, final ICallback<Void, Void> cb) {
        WiccaLogger.trace(LOG_TAG, "Inserting " + contacts.size() + " contacts into the store.");
        final long startTime = System.currentTimeMillis();
        store.insertContacts(contacts, new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void data) {
                onDone(data);
            }

            @Override
            public void onError(Void data) {
                if (cb != null)
                    cb.onError(data);
            }

            public void onDone(Void data) {
                WiccaLogger.trace(LOG_TAG, "time taken for inserting " + contacts.size() + ": " +
                        (System.currentTimeMillis() - startTime));
                ChangedContacts changedContacts =
                        new ChangedContacts(contacts, ChangedContacts.Status.added_or_updated);

                clearCache();
                notifyContactsChanged(changedContacts, cb);
            }
        });
    }

    /**
     * Deletes by phonebook contact id but reports full Contact objects. It first loads all
     * contacts and keeps those whose getPhonebookContactId is in the list, then deletes by id and
     * sends that filtered list with the event. For example, ids [4, 9] against stored contacts
     * with phonebook ids 4, 4 and 7 put two contacts in the event, while 9 matches nothing and is
     * still passed to the store. An empty id list answers onSuccess at once, with no store call,
     * cache clear or event.
     */
    public void deleteContactsByIds(final List<Long> contactIdsToBeRemoved,
                                    final ICallback<Void, Void> cb) {
        // The other branch reaches cb through notifyContactsChanged once the delete succeeds, or
        // through onError if loading or deleting fails.
        if (contactIdsToBeRemoved.size() <= 0)
            cb.onSuccess(null);
        else
            getAllContacts(new ICallback<List<Contact>, Void>() {
                // Filled in onContactsLoaded before deleteContactsById is issued, and read only in
                // its onDone.
                final List<Contact> contactsToBeDeleted = new ArrayList<>();
                @Override
                public void onError(Void data) {
                    if (cb != null)
                        cb.onError(data);
                }

                @Override
                public void onSuccess(List<Contact> contacts) {
                    onContactsLoaded(contacts);
                }

                public void onContactsLoaded(List<Contact> contacts) {
                    for (Contact contact : contacts) {
                        // List.contains boxes the long into a Long and matches by equals; the scan
                        // costs contacts times ids.
                        if (contactIdsToBeRemoved.contains(contact.getPhonebookContactId()))
                            contactsToBeDeleted.add(contact);
                    }
                    store.deleteContactsById(contactIdsToBeRemoved, new ICallback<Void, Void>() {
                        @Override
                        public void onError(Void data) {
                            if (cb != null)
                                cb.onError(data);
                        }
                        @Override
                        public void onSuccess(Void data) {
                            onDone(data);
                        }

                        public void onDone(Void data) {
                            ChangedContacts changedContacts =
                                    new ChangedContacts(contactsToBeDeleted, ChangedContacts.Status.deleted);
                            // Cleared once the delete completes, so no removed row stays cached.
                            clearCache();
                            notifyContactsChanged(changedContacts, cb);
                        }
                    });
                }
            });
    }

    /**
     * These query methods add nothing of their own: each forwards to one ContactsSqlStore method,
     * so filtering and sorting are defined there.
     */
    public void queryAllContactRows(ICallback<Cursor, Void> callback) {
        store.getSortedCursor(callback);
    }

    public ListenableFuture<Cursor> queryContactRows(String filter) {
        return store.getCursorExcludingCountry(filter);
    }

    public void queryContactRowsWithCallback(String query, String filter,
                                             ICallback<Cursor, Void> callback) {
        store.searchContactsExcludingCountry(query, filter, callback);
    }

    public void findContactRowsWithCallback(String query, ICallback<Cursor, Void> callback) {
        store.searchContacts(query, callback);
    }

    public ListenableFuture<Cursor> findContactRows(String filter) {
        return store.getCursorByCountry(filter);
    }

    public ListenableFuture<Cursor> queryContactRowsByPair(String query, String filter) {
        return store.searchContactsInCountry(query, filter);
    }

    public ListenableFuture<List<Contact>> findContactsAsync(String filter) {
        return store.getContactsByCountry(filter);
    }

    public ListenableFuture<Cursor> queryFavoriteContactRowsAsync() {
        return store.getFavoritesCursor();
    }

    /**
     * Queues the event dispatch through createDispatchTask before answering cb, and accepts a null
     * cb.
     */
    private void notifyContactsChanged(ChangedContacts changedContacts, ICallback<Void, Void> cb) {
        contactStoreUpdateEvent.createDispatchTask(changedContacts);
        if (cb != null)
            cb.onSuccess(null);
    }

    private void cachePhoneNumber(String phoneNumber, Contact contact) {
        phoneNumberToContactCache.put(phoneNumber, contact);
    }

    /**
     * Folds a missing entry and the NullContact marker into null, so callers cannot tell a cached
     * not-found from an uncached number.
     */
    private Contact getCachedContact(String phoneNumber) {
        Contact contact = phoneNumberToContactCache.getIfPresent(phoneNumber);
        return
                (contact == null || (contact instanceof NullContact)) ? null : contact;
    }

    private void clearCache() {
        phoneNumberToContactCache.invalidateAll();
    }

    // Marker cached for numbers that have no saved contact
    private static class NullContact extends Contact {
        /**
         * Created on the first getInstance call; every not-found number maps to this one object.
         */
        private static NullContact instance;

        private NullContact(long id, long phonebookContactId, String name, PhoneNumber savedNumber,
                            String isoCode) {
            super(id, phonebookContactId, name, savedNumber, isoCode, false);
        }

        public static NullContact getInstance() {
            if(instance == null) {
                instance =new NullContact(-1, -1, null,null, null);
            }
            return instance;
        }
    }
}
