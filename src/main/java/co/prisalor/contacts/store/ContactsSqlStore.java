/*
 * Keeps contacts in one SQLite table, reached only through the asynchronous SqlDb passed to the
 * first getInstance call. Each query passes an anonymous CursorAdapterCallback whose fromCursor
 * turns the cursor into a Contact, a list of contacts or the open cursor itself. Its onResult then
 * hands that value to an ICallback or completes a SettableFuture. Bulk inserts and deletes go one
 * row at a time, with each row's callback starting the next, so the caller's callback fires once
 * after the last row. Static methods build the table's SQL, including the schema without the
 * favorite column and the statement that adds it.
 */
package co.prisalor.contacts.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.store.sql.CursorAdapterCallback;
import co.prisalor.store.sql.SqlDb;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

public class ContactsSqlStore {

    /**
     * Every query and schema statement below targets this one table.
     */
    public static final String table_name = "contacts_new";

    private static ContactsSqlStore instance;
    private static final String LOG_TAG = ContactsSqlStore.class.getSimpleName();
    private SqlDb database;

    private ContactsSqlStore(SqlDb db) {
        this.database = db;
    }

    /**
     * The db argument is used only on the first call; later calls return that first store and
     * ignore the db they pass.
     */
    public static ContactsSqlStore getInstance(SqlDb db) {
        if (instance == null) {
            instance = new ContactsSqlStore(db);
        }
        return instance;
    }

    /**
     * Writes with CONFLICT_REPLACE, so a row whose _id already exists is replaced rather than
     * rejected, and the call acts as an upsert. The callback receives the same Contact that was
     * passed in, not a row read back, and the row id the database returns is ignored. Only
     * onSuccess is called from here.
     */
    public void insertContact(Contact contact, ICallback<Contact, Void> insertCallback) {
        ContentValues values = new ContentValues();
        values.put(ContactsTable._id.toString(), contact.getId());
        values.put(ContactsTable.contact_id.toString(), contact.getPhonebookContactId());
        values.put(ContactsTable.name.toString(), contact.getName());
        values.put(ContactsTable.iso_country_code.toString(), contact.getIsoCode());
        // The number is stored in its formatted form, and findContactByNumber matches this exact
        // text.
        values.put(ContactsTable.full_number.toString(), contact.getSavedNumber().getFormattedNumber());
        // readContact turns this column back into true only when it holds 1.
        values.put(ContactsTable.is_favorite.toString(), contact.isFavorite());
        database.insertWithConflictAsync(table_name, null, values, CONFLICT_REPLACE, l -> notifyContactInserted(insertCallback, contact, l));
    }

    private static void notifyContactInserted(ICallback insertCallback, Contact contact, long l) {
        if (insertCallback != null) {
            insertCallback.onSuccess(contact);
        }
    }

    /**
     * Matches on contact_id, which is not the primary key, so every row sharing that value is
     * removed. Success is reported whatever the deleted count, including zero. A null id throws
     * NullPointerException at toString before any query runs.
     */
    public void deleteByContactId(Long id, ICallback<Void, Void> deleteCallback) {
        database.deleteAsync(table_name, ContactsTable.contact_id + "=" + id.toString(), null, l -> notifyDeleted(deleteCallback, l));
    }

    static void notifyDeleted(ICallback deleteCallback, long l) {
        if (deleteCallback != null) {
            deleteCallback.onSuccess(null);
        }
    }

    public void findContact(Long id, ICallback<Contact, Void> cb) {
        // A null id gives "= null", which SQL never treats as true, so no row matches and cb gets
        // onError(null).
        String sql = "SELECT * FROM " + table_name + " WHERE " + ContactsTable._id + " = " + id;
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {

            @Override
            public void onResult(Object contact) {
                deliverContact((Contact) contact);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return parseContact(cursor);
            }

            public Contact parseContact(Cursor cursor) {
                Contact contact = null;
                // Only the first row is read; a read error is logged and gives null, which reaches
                // cb as onError(null).
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        if (cursor.moveToNext()) {
                            contact = readContact(cursor);
                        }
                    } catch (Exception ex) {
                        WiccaLogger.error(LOG_TAG, ex);
                    }
                }
                // The cursor is closed on every path, because only the parsed Contact leaves this
                // method.
                if (cursor != null) {
                    cursor.close();
                }
                return contact;
            }

            public void deliverContact(Contact contact) {
                // A null cb means the result is dropped; nothing stays open because the cursor was
                // already closed in parseContact.
                if (cb == null) return;
                if (contact != null) {
                    cb.onSuccess(contact);
                } else {
                    cb.onError(null);
                }
            }
        });
    }

    /**
     * When no rows match, the result is an empty list, which still goes to onSuccess.
     */
    public void findContactsByContactId(long contactId, ICallback<List<Contact>, Void> cb) {
        String sql = "SELECT * FROM " + table_name + " WHERE " + ContactsTable.contact_id + " = " + contactId;
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object contacts) {
                deliverContacts((List<Contact>) contacts);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return parseContacts(cursor);
            }

            public List<Contact> parseContacts(Cursor cursor) {
                List<Contact> contacts = new ArrayList<Contact>();
                // A read error stops the loop and keeps the rows read so far; the list is never
                // null, so onError is not reached.
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        while (cursor.moveToNext()) {
                            contacts.add(readContact(cursor));
                        }
                    } catch (Exception ex) {
                        WiccaLogger.error(LOG_TAG, ex);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return contacts;
            }

            public void deliverContacts(List<Contact> listOfContacts) {
                if (cb == null) return;
                if (listOfContacts != null) {
                    cb.onSuccess(listOfContacts);
                } else {
                    cb.onError(null);
                }
            }
        });
    }


    public void findContactByNumber(String number, ICallback<Contact, Void> cb) {
        // This is an exact text match against the stored formatted number, so the argument must be
        // formatted the same way; sqlEscapeString only quotes it. A null number becomes the text
        // "null" through String.valueOf.
        String sql = "SELECT * FROM " + table_name + " WHERE " + ContactsTable.full_number + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(number));
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object contact) {
                deliverContact((Contact) contact);
            }

            public void deliverContact(Contact contact) {
                if (cb == null) return;
                if (contact != null) {
                    cb.onSuccess(contact);
                } else {
                    cb.onError(null);
                }
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return parseContact(cursor);
            }

            // Same single-row read as in findContact: no match, or a read error, ends in
            // onError(null).
            public Contact parseContact(Cursor cursor) {
                Contact contact = null;
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        if (cursor.moveToNext()) {
                            contact = readContact(cursor);
                        }
                    } catch (Exception ex) {
                        WiccaLogger.error(LOG_TAG, ex);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return contact;
            }
        });
    }


    /**
     * Returns the whole table with no ORDER BY. cb always gets onSuccess: with an empty list when
     * the table is empty, and with only the rows read so far if a row fails to parse.
     */
    public void getAllContacts(ICallback<List<Contact>, Void> cb) {
        String sql = "SELECT * FROM " + table_name;

        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object contacts) {
                deliverContacts((List<Contact>) contacts);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return parseContacts(cursor);
            }

            public List<Contact> parseContacts(Cursor cursor) {
                List<Contact> contacts = new ArrayList<Contact>();
                if (cursor != null && cursor.getCount() > 0) {
                    WiccaLogger.debug(LOG_TAG, "Number of contacts fetched from DB : " + cursor.getCount());
                    try {
                        while (cursor != null && cursor.moveToNext()) {
                            contacts.add(readContact(cursor));
                        }
                    } catch (Exception ex) {
                        WiccaLogger.error(LOG_TAG, ex);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return contacts;
            }

            public void deliverContacts(List<Contact> listOfContacts) {
                if (cb != null) {
                    cb.onSuccess(listOfContacts);
                }
            }
        });
    }

    /**
     * Starts a chain: the first contact is inserted here, and each success callback inserts the
     * next one. For three contacts, contact 0 is inserted here; insertFrom with i=1 inserts
     * contact 1; i=2 inserts contact 2; at i=3, which equals the size, cb gets onSuccess(null)
     * once. An empty list reports success at once without touching the database.
     */
    public void insertContacts(List<Contact> contacts, ICallback<Void, Void> cb) {
        if (contacts.size() > 0) {
            insertContact(contacts.get(0), insertFrom(contacts, 1, cb));
        } else {
            if (cb != null) {
                cb.onSuccess(null);
            }
        }
    }

    /**
     * Same chain as deleteContacts, but keyed by contact_id. The list must hold at least one id,
     * since get(0) runs with no size check.
     */
    public void deleteContactsById(List<Long> contactIds, ICallback<Void, Void> cb) {
        deleteByContactId(contactIds.get(0), deleteIdsFrom(contactIds, 1, cb));
    }

    /**
     * Deletes by _id one contact at a time through deleteContactsFrom; an empty list reports
     * success at once.
     */
    public void deleteContacts(List<Contact> contacts, ICallback<Void, Void> cb) {
        if (contacts.size() > 0) {
            deleteContact(contacts.get(0), deleteContactsFrom(contacts, 1, cb));
        } else {
            if (cb != null) {
                cb.onSuccess(null);
            }
        }
    }

    /**
     * _id is the primary key, so this removes at most one row, and success is reported even if no
     * row matched.
     */
    public void deleteContact(Contact contact, ICallback<Void, Void> cb) {
        database.deleteAsync(table_name, ContactsTable._id + "=" + contact.getId(), null, l -> notifyRemoved(cb, l));
    }

    private static void notifyRemoved(ICallback cb, long l) {
        if (cb != null) {
            cb.onSuccess(null);
        }
    }

    /**
     * Run the statements in the listed order, because the two indexes need the table to exist. The
     * columns match what insertContact writes and readContact reads.
     */
    public static List<String> getCreateTableStatements() {
        return Arrays.asList(
                String.format("CREATE TABLE IF NOT EXISTS %s (" +
                                "%s integer primary key, " +
                                "%s integer, " +
                                "%s text, " +
                                "%s text, " +
                                "%s text," +
                                "%s bit)",
                        table_name,
                        ContactsTable._id,
                        ContactsTable.contact_id,
                        ContactsTable.name,
                        ContactsTable.iso_country_code,
                        ContactsTable.full_number,
                        ContactsTable.is_favorite
                ),
                String.format("CREATE INDEX %s ON %s(%s)",
                        "new_contact_id_index", table_name, ContactsTable.contact_id),
                String.format("CREATE INDEX %s ON %s(%s)",
                        "new_iso_country_code_index", table_name, ContactsTable.iso_country_code)
        );
    }

    /**
     * The same table without is_favorite. readContact reads that column, so a table built this way
     * needs getAddFavoriteColumnSql applied before its rows are read.
     */
    public static List<String>  getLegacySchema() {
        return Arrays.asList(
                String.format("CREATE TABLE IF NOT EXISTS %s (" +
                                "%s integer primary key, " +
                                "%s integer, " +
                                "%s text, " +
                                "%s text, " +
                                "%s text)",
                        table_name,
                        ContactsTable._id,
                        ContactsTable.contact_id,
                        ContactsTable.name,
                        ContactsTable.iso_country_code,
                        ContactsTable.full_number
                ),
                String.format("CREATE INDEX %s ON %s(%s)",
                        "new_contact_id_index", table_name, ContactsTable.contact_id),
                String.format("CREATE INDEX %s ON %s(%s)",
                        "new_iso_country_code_index", table_name, ContactsTable.iso_country_code)
        );
    }

    /**
     * Rows already present get NULL in the new column, so the favorites query, which tests = 1,
     * leaves them out.
     */
    public static String getAddFavoriteColumnSql() {
        return String.format("ALTER TABLE %s ADD %s bit",
                table_name,
                ContactsTable.is_favorite
        );
    }


    /**
     * Returns the callback for the insert just before index i. On success it inserts
     * contacts.get(i) with a callback for i+1, and once i reaches the size it reports
     * onSuccess(null) to cb. The error path only logs, so cb is not told and the remaining
     * contacts are not inserted.
     */
    private ICallback<Contact, Void> insertFrom(List<Contact> contacts, int i, ICallback<Void, Void> cb) {
        return new ICallback() {

            @Override
            public void onError(Object v) {
                logInsertFailure((Void) v);
            }

            @Override
            public void onSuccess(Object cont) {
                insertNext((Contact) cont);
            }

            public void insertNext(Contact cont) {
                if (i < contacts.size()) {
                    insertContact(contacts.get(i), insertFrom(contacts, i + 1, cb));
                } else {
                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                }
            }

            public void logInsertFailure(Void nothing) {
                WiccaLogger.error(LOG_TAG, "Failed to insert : " + contacts.get(i).getPhonebookContactId());
            }
        };
    }

    /**
     * Same chain shape as insertFrom, stepping through ids with deleteByContactId. On error the
     * chain stops after logging, and cb is not notified.
     */
    private ICallback<Void, Void> deleteIdsFrom(List<Long> contactIdsToBeRemoved, int i, ICallback<Void, Void> cb) {
        return new ICallback() {

            @Override
            public void onError(Object v) {
                logDeleteFailure((Void) v);
            }

            @Override
            public void onSuccess(Object v) {
                deleteNext((Void) v);
            }

            public void deleteNext(Void v) {
                if (i < contactIdsToBeRemoved.size()) {
                    deleteByContactId(contactIdsToBeRemoved.get(i), deleteIdsFrom(contactIdsToBeRemoved, i + 1, cb));
                } else {
                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                }
            }

            public void logDeleteFailure(Void v) {
                WiccaLogger.error(LOG_TAG, "Failed to delete : " + contactIdsToBeRemoved.get(i));
            }
        };
    }

    /**
     * Same chain shape, stepping through contacts with deleteContact, which deletes by _id.
     */
    private ICallback<Void, Void> deleteContactsFrom(List<Contact> contactsToBeRemoved, int i, ICallback<Void, Void> cb) {
        return new ICallback() {

            @Override
            public void onError(Object v) {
                handleFailure((Void) v);
            }

            @Override
            public void onSuccess(Object v) {
                deleteNext((Void) v);
            }

            public void deleteNext(Void v) {
                if (i < contactsToBeRemoved.size()) {
                    deleteContact(contactsToBeRemoved.get(i), deleteContactsFrom(contactsToBeRemoved, i + 1, cb));
                } else {
                    if (cb != null) {
                        cb.onSuccess(null);
                    }
                }
            }

            public void handleFailure(Void v) {
                // Hands the failure to ICallback's own onError; cb is not notified and the chain
                // stops.
                super.onError(v);
            }
        };
    }


    /**
     * Reads the row the cursor currently sits on, so callers must move the cursor onto a row
     * first. Columns are found by name, so their order in the table does not matter. is_favorite
     * maps to true only for 1, and full_number goes through PhoneNumber.parse.
     */
    public static Contact readContact(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(ContactsTable._id.toString()));
        long contactId = cursor.getLong(cursor.getColumnIndex(ContactsTable.contact_id.toString()));
        String name = cursor.getString(cursor.getColumnIndex(ContactsTable.name.toString()));
        String isoCountry = cursor.getString(cursor.getColumnIndex(ContactsTable.iso_country_code.toString()));
        String full_number = cursor.getString(cursor.getColumnIndex(ContactsTable.full_number.toString()));
        int is_favorite = cursor.getInt(cursor.getColumnIndex(ContactsTable.is_favorite.toString()));
        PhoneNumber phoneNumber = PhoneNumber.parse(full_number);

        return new Contact(id, contactId, name, phoneNumber, isoCountry, (is_favorite == 1));
    }

    /**
     * Hands the open cursor to cb without reading or closing it, so the receiver is responsible
     * for closing it. COLLATE NOCASE sorts names ignoring ASCII case, so "adam" comes before
     * "Bob", whereas a plain binary sort would put "Bob" first.
     */
    public void getSortedCursor(ICallback<Cursor, Void> cb) {
        String sql = "SELECT * FROM " + table_name + " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                if (cb != null) {
                    cb.onSuccess(cur);
                }
            }
        });
    }

    /**
     * A row matches when the name starts with the query, when a later word in the name starts with
     * it (the space before the pattern), or when the number contains it anywhere. SQLite's LIKE
     * ignores ASCII case, so the query "jo" matches both "John Smith" and "Mary Jones".
     * sqlEscapeString only quotes the text, so % or _ in the query still act as wildcards. The
     * cursor is passed on open, as in getSortedCursor.
     */
    public void searchContacts(String query, ICallback<Cursor, Void> cb) {
        String sql = "SELECT * FROM " + table_name +
                " WHERE " + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString(query + "%") +
                " OR " + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString("% " + query + "%") +
                " OR " + ContactsTable.full_number + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                if (cb != null) {
                    cb.onSuccess(cur);
                }
            }
        });
    }

    /**
     * Completes the future with the open cursor, and whoever takes the cursor from the future
     * closes it. Nothing here fails the future.
     */
    public ListenableFuture<Cursor> getCursorByCountry(String isoCountryCode) {
        SettableFuture<Cursor> countryCursorFuture = SettableFuture.create();
        String sql = "SELECT * FROM " + table_name +
                " WHERE " + ContactsTable.iso_country_code + " = " + "'" + isoCountryCode + "'" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                countryCursorFuture.set(cur);
            }
        });
        return countryCursorFuture;
    }

    public ListenableFuture<Cursor> searchContactsInCountry(String isoCountryCode, String query) {
        SettableFuture<Cursor> searchContactsFuture = SettableFuture.create();
        // The outer parentheses keep the three OR terms under the country test. Without them, AND
        // would bind tighter, and a name match from any country would also be returned.
        String sql = "SELECT * FROM " + table_name +
                " WHERE (" + ContactsTable.iso_country_code + " = " + "'" + isoCountryCode + "'" +
                " AND (" + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString(query + "%") +
                " OR " + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString("% " + query + "%") +
                " OR " + ContactsTable.full_number + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + "))" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                searchContactsFuture.set(cur);
            }
        });
        return searchContactsFuture;
    }

    /**
     * Rows whose iso_country_code is NULL are left out as well, since != compared against NULL is
     * never true in SQL.
     */
    public ListenableFuture<Cursor> getCursorExcludingCountry(String isoCountryCode) {
        SettableFuture<Cursor> notMeCursorFuture = SettableFuture.create();
        String sql = "SELECT * FROM " + table_name +
                " WHERE " + ContactsTable.iso_country_code + " != " + "'" + isoCountryCode + "'" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                notMeCursorFuture.set(cur);
            }
        });
        return notMeCursorFuture;
    }

    /**
     * Reads every row into a list before the future is completed. On a read error the future is
     * failed with that exception. A set call after that has no effect, because a SettableFuture
     * keeps its first completion.
     */
    public ListenableFuture<List<Contact>> getContactsByCountry(String isoCountryCode) {
        SettableFuture<List<Contact>> contactsFuture = SettableFuture.create();
        String sql = "SELECT * FROM " + table_name + " WHERE " + ContactsTable.iso_country_code + " = " + "'" + isoCountryCode + "'" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object result) {
                deliverContacts((List<Contact>) result);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return parseContacts(cursor);
            }

            public List<Contact> parseContacts(Cursor cursor) {
                List<Contact> contacts = new ArrayList<>();
                if (cursor != null && cursor.getCount() > 0) {
                    try {
                        while (cursor.moveToNext()) {
                            contacts.add(readContact(cursor));
                        }

                    } catch (Exception ex) {
                        WiccaLogger.error(LOG_TAG, ex);
                        contactsFuture.setException(ex);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                return contacts;
            }

            public void deliverContacts(List<Contact> contactList) {
                contactsFuture.set(contactList);
            }
        });
        return contactsFuture;
    }

    /**
     * Only rows holding exactly 1 are returned, so rows with 0 or NULL are not. The cursor stays
     * open for the future's receiver to close.
     */
    public ListenableFuture<Cursor> getFavoritesCursor() {
        SettableFuture<Cursor> contactsWithIsFavoriteFuture = SettableFuture.create();
        String sql = "SELECT * FROM " + table_name +
                " WHERE " + ContactsTable.is_favorite + " = 1" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                contactsWithIsFavoriteFuture.set(cur);
            }
        });
        return contactsWithIsFavoriteFuture;
    }

    /**
     * Combines the search patterns of searchContacts with the country exclusion of
     * getCursorExcludingCountry. The parentheses scope the OR terms, as in
     * searchContactsInCountry. The open cursor goes to cb rather than to a future.
     */
    public void searchContactsExcludingCountry(String isoCountryCode, String query, ICallback<Cursor, Void> cb) {
        String sql = "SELECT * FROM " + table_name +
                " WHERE (" + ContactsTable.iso_country_code + " != " + "'" + isoCountryCode + "'" +
                " AND (" + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString(query + "%") +
                " OR " + ContactsTable.name + " LIKE " + DatabaseUtils.sqlEscapeString("% " + query + "%") +
                " OR " + ContactsTable.full_number + " LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + "))" +
                " ORDER BY " + ContactsTable.name + " COLLATE NOCASE";
        database.rawQueryAsync(sql, null, new CursorAdapterCallback() {
            @Override
            public void onResult(Object cur) {
                deliverCursor((Cursor) cur);
            }

            @Override
            public Object fromCursor(Cursor cursor) {
                return passCursor(cursor);
            }

            public Cursor passCursor(Cursor cursor) {
                return cursor;
            }

            public void deliverCursor(Cursor cur) {
                if (cb != null) {
                    cb.onSuccess(cur);
                }
            }
        });
    }

}
