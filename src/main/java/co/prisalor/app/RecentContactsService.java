/*
 * Keeps a newest-first list of recently contacted Contact objects, backed by a list of
 * phone-number strings stored as JSON in shared preferences. The constructor reads the stored
 * numbers and resolves each one through the contacts store. Each lookup callback inserts the
 * resolved contact at the front, or an UnsavedContact placeholder if the lookup fails. It then
 * fires recentContactsUpdatedEvent and rewrites the stored JSON. addToRecents moves the number to
 * the end of the string list and starts the same lookup.
 */
package co.prisalor.app;

import android.content.Context;
import android.content.SharedPreferences;

import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.event.Event;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecentContactsService {
    private static final String LOG_TAG = RecentContactsService.class.getSimpleName();
    private static final String RECENT_CONTACTS_LIST_KEY = "recent_contacts";
    private static final String SHARED_PREFERENCE_NAME = "co.prisalor.app.ui.activities.ContactsListActivity";
    /**
     * Copy-on-write, so readers can iterate while lookup callbacks remove and insert entries.
     */
    private final List<Contact> _recentContacts = new CopyOnWriteArrayList<>();

    // Phone numbers of recent contacts, persisted in shared preferences
    private List<String> _recentContactPhoneNumbers;
    private final Context _context;

    /**
     * Fired with null after every insertion into the contact list, including each insertion made
     * while the constructor restores the stored list.
     */
    public final Event<Void> recentContactsUpdatedEvent = new Event<>("Recent contacts updated");

    public RecentContactsService(Context context) {
        _context = context;
        setupRecentContacts();
    }

    /**
     * Returns the live list, not a copy, so callers see later updates.
     */
    public List<Contact> getRecentContacts() {
        return _recentContacts;
    }

    public void addToRecents(PhoneNumber number) {
        WiccaLogger.logD(LOG_TAG, "Adding number to recently contacted numbers: " + number);
        // Removing before adding moves a repeated number to the end instead of duplicating it:
        // ["A","B"] plus A becomes ["B","A"].
        _recentContactPhoneNumbers.remove(number.toString());
        _recentContactPhoneNumbers.add(number.toString());
        fetchContactByPhoneNumberAndAddToRecents(number);
    }

    private void setupRecentContacts() {
        SharedPreferences sharedPreferences = _context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String recentContactPhoneNumbersString =
                sharedPreferences.getString(RECENT_CONTACTS_LIST_KEY, "[]" ) ;
        // The Guava TypeToken supplies the generic List<String> type that Gson needs to
        // deserialize.
        _recentContactPhoneNumbers = new Gson().fromJson(recentContactPhoneNumbersString, new TypeToken<List<String>>(){}.getType());

        // Stored numbers run oldest to newest and each contact is inserted at index 0. If the
        // lookups complete in order, [A,B] ends as contacts [B,A], with the newest first.
        for(String recentContactPhoneNumber : _recentContactPhoneNumbers) {
            fetchContactByPhoneNumberAndAddToRecents(PhoneNumber.parse(recentContactPhoneNumber));
        }
    }

    private void fetchContactByPhoneNumberAndAddToRecents(final PhoneNumber number) {
        ContactsStore contactsStore = ModuleFactory.getContactsStore();
        contactsStore.getContactByNumber(number, new ICallback<Contact, Void>() {
            @Override
            public void onSuccess(Contact input) {
                addToRecentContacts(input);
            }

            @Override
            public void onError(Void input) {
                // The contact can get deleted by the user from the contact store. Handle this gracefully in case
                // such a contact is present in the recents list.

                WiccaLogger.logE(LOG_TAG, "Contact not present in store. Creating dummy contact.");
                // A placeholder keeps the number in recents after its contact has been deleted
                // from the store.
                addToRecentContacts(new UnsavedContact(number));
            }
        });
    }

    private void addToRecentContacts(Contact contact) {
        // Check if this number is already in recents, If so remove it (otherwise the "add" will create duplicates)
        for (Contact c : _recentContacts) {
            // Matching is by saved number, and the loop breaks after the first hit, so at most one
            // earlier entry is removed. Removing during the loop is allowed because the list is
            // copy-on-write.
            if (c.getSavedNumber().equals(contact.getSavedNumber())) {
                _recentContacts.remove(c);
                break;
            }
        }
        _recentContacts.add(0, contact);
        recentContactsUpdatedEvent.fire(null);

        // Persists the number strings, not the contacts, so a write happens once for each resolved
        // contact, including during the constructor's restore.
        persistRecentContacts();
    }

    private void persistRecentContacts() {
        WiccaLogger.logD(LOG_TAG, "Persisting recentContactPhoneNumbers");
        String recentContactPhoneNumbersString = new Gson().toJson(_recentContactPhoneNumbers);

        SharedPreferences sharedPreferences = _context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(RECENT_CONTACTS_LIST_KEY, recentContactPhoneNumbersString).apply();
    }

    public static class UnsavedContact extends Contact {
        public UnsavedContact(PhoneNumber number) {
            // Passes -1 for both numeric ids and null or false for the other fields, keeping only
            // the phone number.
            super(-1L, -1L, null, number, null, false);
        }
    }
}
