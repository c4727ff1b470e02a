package co.prisalor.app.modules;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** The device phonebook comes into the app's contacts, and the app writes its own numbers into it. */
@RunWith(RobolectricTestRunner.class)
public class PhonebookTest {

    @Test
    public void deviceContactsAreImportedAndPoolAndCallerNumbersAreWrittenAsAppContacts() throws Exception {
        Robolectric.setupContentProvider(DevicePhonebook.class, ContactsContract.AUTHORITY);
        SignedInApp user = new SignedInApp("1", "415569");

        Map<String, String> imported = waitFor(() -> {
            Map<String, String> names = contacts();
            return names.size() == 2 ? names : null;
        });
        Map<String, String> expected = new HashMap<>();
        expected.put("+1-6502530000", "Grace Hopper");
        expected.put(user.number.toString(), "Me");
        assertEquals("a short number is not imported", expected, imported);

        // The call-back pool numbers, as one contact of the app's account.
        List<PhoneNumber> pool = waitFor(() -> ServiceFactory.getConManService().getPoolNumbers().isEmpty() ? null
                : ServiceFactory.getConManService().getPoolNumbers());
        List<String> poolRows = waitFor(() -> {
            List<String> numbers = rowsOf("ringo_pool_contact", Phone.CONTENT_ITEM_TYPE, Phone.NUMBER);
            return numbers.size() == pool.size() ? numbers : null;
        });
        assertEquals(pool.stream().map(PhoneNumber::getFullNumber).collect(Collectors.toList()), poolRows);
        ContentValues account = DevicePhonebook.written.stream().filter(v -> "ringo_pool_contact".equals(v.get(RawContacts.SYNC1)))
                .findFirst().get();
        assertEquals(user.app.getString(R.string.account_type), account.get(RawContacts.ACCOUNT_TYPE));

        // A local number mapped to a caller in the phonebook is written under that caller's name.
        ConfundoService confundo = ServiceFactory.getConfundoService();
        PhoneNumber local = confundo.resolveLocalNumber(user.number).get(10, TimeUnit.SECONDS);
        confundo.syncCallerIds();
        assertEquals(Collections.singletonList("Me"),
                waitFor(() -> nonEmpty(rowsOf(local.getFullNumber(), StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME))));
    }

    private static Map<String, String> contacts() {
        AtomicReference<List<Contact>> all = new AtomicReference<>();
        ModuleFactory.getContactsStore().getAllContacts(new ICallback<List<Contact>, Void>() {
            @Override
            public void onSuccess(List<Contact> contacts) {
                all.set(contacts);
            }
        });
        List<Contact> contacts = waitFor(all::get);
        return contacts.stream().collect(Collectors.toMap(c -> c.getSavedNumber().toString(), Contact::getName));
    }

    /** The values of the column in the rows of the mimetype written for the raw contacts tagged with the key. */
    private static List<String> rowsOf(String syncKey, String mimeType, String column) {
        List<String> values = new ArrayList<>();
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
        return list.isEmpty() ? null : list;
    }

    /** The device's contacts: two people, one of them the owner's own card, and a short service number. */
    public static class DevicePhonebook extends ContentProvider {
        static final List<ContentValues> written = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean onCreate() {
            written.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {RawContacts._ID} : projection);
            if (uri.equals(Phone.CONTENT_URI) && selection == null) {
                cursor.addRow(new Object[] {1L, "Grace Hopper", "+1 650-253-0000", 0});
                cursor.addRow(new Object[] {2L, "Me", ServiceFactory.getZeusService().getProfile().getActiveNumber().getFullNumber(), 0});
                cursor.addRow(new Object[] {3L, "Voicemail", "123", 0});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            written.add(values);
            return ContentUris.withAppendedId(uri, written.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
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
