/*
 * Holds an in-memory, process-wide map of contacts keyed by getId(), reached through a lazily
 * created singleton. Every public method is synchronized on the instance, so reads and writes from
 * different threads are serialized. Lookups are by cache id, by phonebook contact id (for removal)
 * or by saved phone number. getAll returns a fresh list, but the Contact objects in it are the
 * ones the cache holds.
 */
package co.prisalor.contacts.store;

import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsCache {
    private static final String LOG_TAG = ContactsCache.class.getSimpleName();

    private static ContactsCache _instance;

    private final Map<Long, Contact> _cache;

    private ContactsCache() {
        _cache = new HashMap<Long, Contact>();
    }

    /**
     * Lazy creation under the class lock, so only one instance is ever built.
     */
    public static synchronized ContactsCache getInstance() {
        if (_instance == null) {
            _instance = new ContactsCache();
        }

        return _instance;
    }

    /**
     * put replaces any contact already stored under the same id, so inserting twice leaves one
     * entry.
     */
    public synchronized void insertOrUpdate(Contact contact) {
        _cache.put(contact.getId(), contact);
    }

    /**
     * Matches on getPhonebookContactId(), not on the map key, so one contact id can remove several entries.
     * Matches are collected first so the map is not changed while it is being iterated.
     */
    public synchronized void deleteByContactId(long contactId) {
        List<Contact> toBeRemoved = new ArrayList<Contact>();
        for (Contact contact : _cache.values()) {
            if (contact.getPhonebookContactId() == contactId) {
                toBeRemoved.add(contact);
            }
        }

        for (Contact contact : toBeRemoved) {
            _cache.remove(contact.getId());
        }
    }

    /**
     * Removes by each contact's getId(). Ids that are not cached are skipped without error.
     */
    public synchronized void delete(List<Contact> contacts) {
        for (Contact contact : contacts) {
            _cache.remove(contact.getId());
        }
    }

    public synchronized Contact get(Long id) {
        return _cache.get(id);
    }

    /**
     * Scans every entry and returns the first contact whose saved number equals the argument, or
     * null if none does. HashMap order is unspecified, so if several contacts share a number,
     * which one is returned is not fixed.
     */
    public synchronized Contact getByPhoneNumber(PhoneNumber number) {
        Contact receiverContact = null;

        for (Contact c : _cache.values()) {
            if (c.getSavedNumber().equals(number)) {
                receiverContact = c;
                break;
            }
        }

        return receiverContact;
    }

    public synchronized List<Contact> getAll() {
        List<Contact> contacts = new ArrayList<Contact>();
        for (Map.Entry<Long, Contact> longContactEntry : _cache.entrySet()) {
            contacts.add(longContactEntry.getValue());
        }

        return contacts;
    }

    /**
     * Same replace-on-duplicate rule as insertOrUpdate, applied to each contact in order.
     */
    public synchronized void insertMultiple(List<Contact> contacts) {
        for (Contact contact : contacts) {
            _cache.put(contact.getId(), contact);
        }
    }

    /**
     * Takes phonebook contact ids, not cache keys. The nested call works because synchronized
     * locks are reentrant on the same instance.
     */
    public synchronized void deleteMultiple(List<Long> contactIdsToBeRemoved) {
        for (Long contactId : contactIdsToBeRemoved) {
            deleteByContactId(contactId);
        }
    }

    public synchronized void clearStore() {
        // The size is read before clearing, so the log shows how many entries were dropped.
        long size = _cache.size();
        _cache.clear();
        WiccaLogger.logD(LOG_TAG, "Cache cleared. [" + size + "]");
    }

}
