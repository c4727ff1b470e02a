/*
 * Runs the signed-in app against DevicePhonebook, a content provider registered under the contacts
 * authority, and checks both directions of the phonebook sync. The first test follows device rows
 * into the app's contact store, then follows pool and caller-id numbers back out as inserts that
 * the provider records in order. The second test seeds changed and deleted rows and builds a fresh
 * PhonebookService to see that only those are applied. The provider's lists are static and are
 * cleared in its onCreate, and the app's contact store is emptied after each test, so every test
 * starts from the same three device rows and no imported contacts.
 */
package co.prisalor.app.modules;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** The device phonebook comes into the app's contacts, and the app writes its own numbers into it. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {

    @Test
    public void deviceContactsAreImportedAndPoolAndCallerNumbersAreWrittenAsAppContacts() throws Exception {
        // The provider is registered before the user signs in, so the import that follows the
        // sign-in already reads the three device rows.
        Robolectric.setupContentProvider(DevicePhonebook.class, ContactsContract.AUTHORITY);
        SignedInApp user = new SignedInApp("1", "415569");

        // Keys are PhoneNumber.toString forms, so the device number written with spaces is looked
        // up in its dashed form; the map is handed back only once both the owner and the first
        // contact are in it.
        Map<String, String> imported = waitFor(() -> {
            Map<String, String> names = contacts();
            return names.containsKey(user.number.toString()) && names.containsKey("+1-6502530000") ? names : null;
        });
        assertEquals("Me", imported.get(user.number.toString()));
        assertEquals("Grace Hopper", imported.get("+1-6502530000"));
        assertFalse("a short number is not imported", imported.containsValue("Voicemail"));

        // The call-back pool numbers, as one contact of the app's account.
        List<PhoneNumber> pool = waitFor(() -> ServiceFactory.getConManService().getPoolNumbers().isEmpty() ? null
                : ServiceFactory.getConManService().getPoolNumbers());
        // The pool numbers are compared as a set of full numbers, so the order they are written in
        // does not matter, but a missing or extra number does.
        Set<String> poolNumbers = pool.stream().map(PhoneNumber::getFullNumber).collect(Collectors.toSet());
        waitFor(() -> poolNumbers.equals(new HashSet<>(rowsOf("ringo_pool_contact", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER))) ? true : null);
        // The raw contact is the written row carrying the tag in SYNC1; the wait above has already
        // seen rows under that tag, so get() finds it.
        ContentValues account = DevicePhonebook.written.stream().filter(v -> "ringo_pool_contact".equals(v.get(RawContacts.SYNC1)))
                .findFirst().get();
        assertEquals(user.app.getString(R.string.account_type), account.get(RawContacts.ACCOUNT_TYPE));

        // A local number mapped to a caller in the phonebook is written under that caller's name.
        ConfundoService confundo = ServiceFactory.getConfundoService();
        // Resolving the owner's number gives the local number that the caller-id sync writes as
        // its own raw contact, tagged with that number's full form; the name expected is the one
        // on the device card holding the owner's number.
        PhoneNumber local = confundo.resolveLocalNumber(user.number).get(10, TimeUnit.SECONDS);
        confundo.syncCallerIds();
        // nonEmpty keeps the wait going while no name row has been written under that tag.
        assertEquals(Collections.singletonList("Me"),
                waitFor(() -> nonEmpty(rowsOf(local.getFullNumber(), StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME))));
    }

    @Test
    public void onTheNextStartOnlyTheContactsChangedOrDeletedSinceTheLastSyncAreApplied() throws Exception {
        Robolectric.setupContentProvider(DevicePhonebook.class, ContactsContract.AUTHORITY);
        SignedInApp user = new SignedInApp("1", "415573");
        // A stored sync time above zero marks the first import as done; the second start is
        // expected to ask only for what changed after it.
        waitFor(() -> KVStoreManager.getPhonebookStore().getLong("LAST_PHONEBOOK_SYNC_TIME_v2") > 0 ? true : null);
        waitFor(() -> contacts().containsKey(user.number.toString()) ? true : null);

        // Meanwhile on the device: Grace is deleted and Alan added.
        DevicePhonebook.deleted.add(1L);
        DevicePhonebook.changed.add(new Object[] {4L, "Alan Turing", "+1 650-253-0001", 0});
        // Nothing else is called after this construction, so the second sync that the test waits
        // for starts from it.
        new PhonebookService(user.app, KVStoreManager.getPhonebookStore(), ModuleFactory.getPhonebookClient(), ServiceFactory.getZeusService(),
                ServiceFactory.getOnboardingService(), ServiceFactory.getConManService(), ServiceFactory.getConfundoService(), null);
        // The full query would still return the first contact, so its name going away shows that
        // the deleted-contacts answer was applied; the new number appears in dashed form.
        waitFor(() -> contacts().containsKey("+1-6502530001") && !contacts().containsValue("Grace Hopper") ? true : null);
        // The owner's card is in neither list, so it stays as it was imported.
        assertEquals("Me", contacts().get(user.number.toString()));
    }

    /** The app's contact table outlives the app in this JVM (ContactsSqlStore keeps the first database), so it is emptied. */
    @After
    public void forgetTheImportedContacts() {
        AtomicBoolean deleted = new AtomicBoolean();
        // Deletes exactly the contacts read back now, then blocks until the store reports success,
        // so the next test's waits cannot see them.
        ModuleFactory.getContactsStore().deleteContacts(allContacts(), new ICallback<Void, Void>() {
            @Override
            public void onSuccess(Void nothing) {
                deleted.set(true);
            }
        });
        waitFor(() -> deleted.get() ? true : null);
    }

    private static Map<String, String> contacts() {
        // Collectors.toMap throws IllegalStateException when two contacts share a saved number,
        // which would fail the calling test.
        return allContacts().stream().collect(Collectors.toMap(c -> c.getSavedNumber().toString(), Contact::getName));
    }

    private static List<Contact> allContacts() {
        // The store answers through a callback, so the list is passed through an atomic reference
        // and stays null until the callback has run.
        AtomicReference<List<Contact>> all = new AtomicReference<>();
        ModuleFactory.getContactsStore().getAllContacts(new ICallback<List<Contact>, Void>() {
            @Override
            public void onSuccess(List<Contact> contacts) {
                all.set(contacts);
            }
        });
        return waitFor(all::get);
    }

    /** The values of the column in the rows of the mimetype written for the raw contacts tagged with the key. */
    private static List<String> rowsOf(String syncKey, String mimeType, String column) {
        // Rows are scanned in insertion order: a row with SYNC1 starts a raw contact and decides
        // whether the data rows after it count. For example, rows [raw tagged K, number A, number
        // B, raw tagged L, number C] give [A, B] for K and [C] for L.
        List<String> values = new ArrayList<>();
        // Iterating a synchronized list needs its lock held, or an insert could change the list in
        // the middle of the loop.
        synchronized (DevicePhonebook.written) {
            boolean tagged = false;
            for (ContentValues row : DevicePhonebook.written) {
                if (row.containsKey(RawContacts.SYNC1)) {
                    tagged = syncKey.equals(row.get(RawContacts.SYNC1));
                } else if (tagged && mimeType.equals(row.get(ContactsContract.Data.MIMETYPE))) {
                    values.add(row.getAsString(column));
                }
            }
        }
        return values;
    }

    private static <T> List<T> nonEmpty(List<T> list) {
        // Turns an empty result into null so that it can serve as a wait condition.
        return list.isEmpty() ? null : list;
    }

    /** The device's contacts: two people, one of them the owner's own card, and a short service number. */
    public static class DevicePhonebook extends ContentProvider {
        /**
         * Every inserted ContentValues, in arrival order; the list is synchronized so that inserts
         * and the test's reads do not interleave.
         */
        static final List<ContentValues> written = Collections.synchronizedList(new ArrayList<>());
        /** Contacts changed and deleted since the last sync. */
        static final List<Object[]> changed = new ArrayList<>();
        /**
         * Ids of deleted contacts, answered as one-column rows; like changed, it is filled by the
         * test after the first sync.
         */
        static final List<Long> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // setupContentProvider builds the provider anew for each test and runs onCreate, while
            // these static lists outlive it, so they are reset here.
            written.clear();
            changed.clear();
            deleted.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection gets a single _ID column; the phone rows below carry four values
            // each, so they fit only a four-column projection.
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {RawContacts._ID} : projection);
            // A phone query with no selection is the full read; the owner's row takes the active
            // number from the profile, so it matches whichever user is signed in.
            if (uri.equals(Phone.CONTENT_URI) && selection == null) {
                cursor.addRow(new Object[] {1L, "Grace Hopper", "+1 650-253-0000", 0});
                cursor.addRow(new Object[] {2L, "Me", ServiceFactory.getZeusService().getProfile().getActiveNumber().getFullNumber(), 0});
                cursor.addRow(new Object[] {3L, "Voicemail", "123", 0});
            } else if (uri.equals(Phone.CONTENT_URI) && selection.startsWith(Phone.CONTACT_LAST_UPDATED_TIMESTAMP)) {
                changed.forEach(cursor::addRow);
            } else if (uri.equals(ContactsContract.DeletedContacts.CONTENT_URI)) {
                deleted.forEach(id -> cursor.addRow(new Object[] {id}));
            }
            // Any other URI or selection gets an empty cursor.
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            written.add(values);
            // The id is the list size after the add, 1 for the first insert and 2 for the next, so
            // each returned URI is distinct.
            return ContentUris.withAppendedId(uri, written.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Nothing is ever removed from written, so the test sees every row the app wrote.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
