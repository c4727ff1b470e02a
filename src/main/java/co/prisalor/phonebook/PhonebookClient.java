/*
 * Reads the device contacts through the contacts provider and hands the results to callbacks,
 * futures or a change listener. readContacts is the shared core: it queries the Phone table, which
 * has one row per phone number, and folds the rows into one PhonebookContact per contact id.
 * fetchAllContacts, fetchFavorites and fetchDiffSince differ only in the row filter they pass it.
 * A null cursor from the provider becomes the NO_PROVIDER error, sent through the callback or set
 * on the future. getAvatar reads a photo blob separately, and addListener registers an observer on
 * the contacts URI.
 */
package co.prisalor.phonebook;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.DeletedContacts;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.phonebook.models.PhonebookContact;
import co.prisalor.phonebook.models.PhonebookDiff;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device phonebook: every contact with its numbers, the favourites, and what changed
 * since a time. Reads run on the background pool, and their results reach the callbacks there.
 */
public class PhonebookClient {
    private static final String LOG_TAG = PhonebookClient.class.getSimpleName();
    private static final String NO_PROVIDER = "The device contacts cannot be read";
    /**
     * readContacts reads the columns by position (0 id, 1 name, 2 number, 3 starred), so
     * reordering this array breaks those reads.
     */
    private static final String[] PROJECTION = {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.STARRED};

    private final ContentResolver contentResolver;

    public PhonebookClient(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public void addListener(final PhonebookClientListener listener) {
        // The second argument also reports changes under any child URI of a contact. With no
        // Handler given, onChange runs on the thread that delivers the notification, not on the
        // main thread. Each call registers one more observer.
        contentResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                listener.onPhonebookChanged();
            }
        });
    }

    public void fetchAllContacts(final ICallback<List<PhonebookContact>, String> callback) {
        ExecutorUtils.runOnBackgroundPool(() -> {
            // With no selection, every number row of every contact is read.
            List<PhonebookContact> contacts = readContacts(null, null);
            if (contacts == null) {
                callback.onError(NO_PROVIDER);
            } else {
                callback.onSuccess(contacts);
            }
        });
    }

    public ListenableFuture<List<PhonebookContact>> fetchFavorites() {
        final SettableFuture<List<PhonebookContact>> future = SettableFuture.create();
        ExecutorUtils.runOnBackgroundPool(() -> {
            // Only rows whose contact is starred match, and they are folded the same way as a full
            // read.
            List<PhonebookContact> favorites = readContacts(Phone.STARRED + " = 1", null);
            if (favorites == null) {
                // A caller's get then throws an ExecutionException whose cause is this
                // IllegalStateException.
                future.setException(new IllegalStateException(NO_PROVIDER));
            } else {
                future.set(favorites);
            }
        });
        return future;
    }

    /**
     * Every number row of the phonebook, read at once, or null when the provider gives no cursor.
     */
    public ListenableFuture<Cursor> getContactsCursor() {
        // The query runs on the calling thread, so the future is already complete when returned.
        // The caller owns the cursor and must close it.
        return Futures.immediateFuture(contentResolver.query(Phone.CONTENT_URI, PROJECTION, null, null, null));
    }

    /**
     * The photo of the phonebook contact, or null when it has none.
     */
    public ListenableFuture<byte[]> getAvatar(final long contactId) {
        final SettableFuture<byte[]> future = SettableFuture.create();
        ExecutorUtils.runOnBackgroundPool(() -> {
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            try (Cursor cursor = contentResolver.query(Uri.withAppendedPath(contact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY),
                    new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null)) {
                // A null or empty cursor gives a null photo rather than an error, and only the
                // first row is read.
                future.set(cursor != null && cursor.moveToFirst() ? cursor.getBlob(0) : null);
            } catch (RuntimeException e) {
                // Try-with-resources has already closed the cursor here, and a provider failure
                // reaches the caller through the future.
                future.setException(e);
            }
        });
        return future;
    }

    /**
     * The contacts changed after the time (milliseconds since the epoch), with all their numbers,
     * and the ids of the contacts deleted after it.
     */
    public void fetchDiffSince(final long time, final ICallback<PhonebookDiff, String> callback) {
        ExecutorUtils.runOnBackgroundPool(() -> {
            // The same bound time is used for both the changed and the deleted query, so the two
            // lists describe the same window.
            String[] since = {String.valueOf(time)};
            List<PhonebookContact> changed = readContacts(Phone.CONTACT_LAST_UPDATED_TIMESTAMP + " > ?", since);
            Cursor deleted = contentResolver.query(DeletedContacts.CONTENT_URI, new String[]{DeletedContacts.CONTACT_ID},
                    DeletedContacts.CONTACT_DELETED_TIMESTAMP + " > ?", since, null);
            // If either query gives no cursor, only the error is reported and no partial diff is
            // sent.
            if (changed == null || deleted == null) {
                callback.onError(NO_PROVIDER);
                return;
            }
            List<Long> removed = new ArrayList<>();
            while (deleted.moveToNext()) {
                removed.add(deleted.getLong(0));
            }
            deleted.close();
            callback.onSuccess(new PhonebookDiff(changed, removed));
        });
    }

    /**
     * One contact per contact id holding all its numbers, or null when the provider gives no
     * cursor.
     */
    private List<PhonebookContact> readContacts(String selection, String[] selectionArgs) {
        Cursor cursor = contentResolver.query(Phone.CONTENT_URI, PROJECTION, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        // A LinkedHashMap keeps the contacts in the order their first row arrives from the
        // provider.
        Map<Long, PhonebookContact> contacts = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                PhonebookContact contact = contacts.get(contactId);
                if (contact == null) {
                    // The name and starred flag come from the contact's first row; later rows only
                    // add numbers. For rows (7, "Ann", "111", 0) and (7, "Ann", "222", 0) this
                    // gives one contact 7 with numbers ["111", "222"].
                    contact = new PhonebookContact(contactId, cursor.getString(1), cursor.getInt(3) == 1);
                    contacts.put(contactId, contact);
                }
                // Numbers are not deduplicated, so a number stored twice appears twice.
                contact.getNumbers().add(cursor.getString(2));
            }
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
        WiccaLogger.debug(LOG_TAG, "Read {} contacts from the phonebook", contacts.size());
        // A cursor with no rows gives an empty list, not null.
        return new ArrayList<>(contacts.values());
    }
}
