/*
 * Keeps a per-contact version record in the SQLite table phonebook_hash, one row per contact ID
 * with a version, a write time and a deleted flag. createTableSql gives the schema, saveHashes
 * writes the records, and getDirtyContacts reads back those not marked deleted.
 */
package co.prisalor.phonebook;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.phonebook.models.DirtyContactInformation;
import co.prisalor.store.sql.SqlDb;

import java.util.HashMap;
import java.util.Map;

public class RawContactsHashStore {


    private static final String LOG_TAG = RawContactsHashStore.class.getSimpleName();

    private static final String TABLE_NAME = "phonebook_hash";

    private enum Columns {
        contact_id, // contact ID
        version, // contact version of the raw contact
        timestamp, // time-stamp for when the row was updated.
        deleted; // indicates whether the contact data was deleted
    }

    final private SqlDb database;

    public RawContactsHashStore(SQLiteDatabase db) {
        this.database = new SqlDb(db);
    }

    public static String createTableSql() {
        // All four columns are text; contact_id is the primary key, so each contact has at most
        // one row.
        return String.format("create table %s (%s text not null primary key, %s text, %s text, %s text)", TABLE_NAME, Columns.contact_id, Columns.version, Columns.timestamp, Columns.deleted);
    }

    /**
     * Returns the stored versions of all contacts whose deleted column holds the string "false",
     * keyed by contact ID.
     */
    public Map<Long, DirtyContactInformation> getDirtyContacts() {
        String[] columns = new String[]{Columns.contact_id.toString(), Columns.version.toString()};
        String where = Columns.deleted + "=?";
        String[] args = new String[]{String.valueOf(false)};

        Map<Long, DirtyContactInformation> dirtyContacts = new HashMap<>();
        Cursor c = database.queryNoLimit(TABLE_NAME, columns, where, args, null, null, null);
        while(c.moveToNext()) {
            // The ID sits in a text column but is read back with getLong.
            Long id = c.getLong(c.getColumnIndex(Columns.contact_id.toString()));
            String version = c.getString(c.getColumnIndex(Columns.version.toString()));
            dirtyContacts.put(id, new DirtyContactInformation(id, version, false));

        }
        c.close();

        return dirtyContacts;
    }


    /**
     * Inserts or overwrites one row per map value inside a single transaction. Only the values are
     * written; the map keys are not stored.
     */
    public void saveHashes(Map<Long, DirtyContactInformation> contactHashes) {
        database.beginTransaction();
        try {
            for (Map.Entry<Long, DirtyContactInformation> contactHash : contactHashes.entrySet()) {
                ContentValues values = new ContentValues();
                values.put(Columns.contact_id.toString(), contactHash.getValue().getContactId());
                values.put(Columns.version.toString(), contactHash.getValue().getVersion());
                values.put(Columns.timestamp.toString(), String.valueOf(System.currentTimeMillis()));
                // The flag is stored as the string "true" or "false", the same text
                // getDirtyContacts filters on.
                values.put(Columns.deleted.toString(), String.valueOf(contactHash.getValue().isDeleted()));
                // Because contact_id is the primary key, replace overwrites an existing row for
                // the same contact instead of adding a second one.
                database.replace(TABLE_NAME, null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Just eat the exception.
            WiccaLogger.error(LOG_TAG, "Add or update of hashes to phonebook hash store failed");
        } finally {
            // If any write throws, setTransactionSuccessful is skipped, so the transaction ends
            // without being marked successful.
            database.endTransaction();
        }
    }

}
