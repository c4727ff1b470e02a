/*
 * Persists events and user states in SQLite through SqlDb's asynchronous calls and turns each
 * callback into a SettableFuture result. Events are stored as Gson JSON keyed by their eventTs, so
 * reads return plain MedusaEvent objects whose type survives only in the eventType field.
 * getEventsSince reads a bounded batch in ascending timestamp order, and deleteEventsUntil removes
 * rows up to a given timestamp, so the newest timestamp in a batch that was read can serve as the
 * cut-off for deletion.
 */
package co.prisalor.medusa.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.events.MedusaEvent;
import co.prisalor.store.sql.CursorAdapterCallback;
import co.prisalor.store.sql.SqlDb;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MedusaStore {

    private static final String LOG_TAG = MedusaStore.class.getSimpleName();

    private static final String TABLE_EVENTS = "events";
    private static final String COLUMN_EVENT_DATA = "event_data";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final Gson gson = new Gson();

    private static final String TABLE_USER_STATES = "user_states";
    private static final String COLUMN_KEY = "key";
    private static final String COLUMN_VALUE = "value";

    private final SqlDb db;

    public MedusaStore(SQLiteDatabase sqLiteDatabase) {
        db = new SqlDb(sqLiteDatabase);
    }

    public static String createEventsTableSql() {
        // The timestamp column is the primary key, so two events with the same eventTs cannot both
        // be stored; MedusaEvent's counter keeps the values it generates distinct.
        return String.format("create table %s (%s text not null primary key, %s text)", TABLE_EVENTS, COLUMN_TIMESTAMP, COLUMN_EVENT_DATA);
    }

    public static String createUserStatesTableSql() {
        return String.format("create table %s (%s text not null primary key, %s text)", TABLE_USER_STATES, COLUMN_KEY, COLUMN_VALUE);
    }

    /**
     * Builds an IN list of quoted literals instead of bound arguments; the future completes with
     * null once the delete callback fires, whatever count that callback reports.
     */
    public ListenableFuture<Void> deleteUserStates(Set<String> keys) {
        final SettableFuture<Void> future = SettableFuture.create();

        List<String> quoted = Lists.transform(new ArrayList<>(keys), key -> quote(key));
        String join = TextUtils.join(", ", quoted);

        db.deleteAsync(TABLE_USER_STATES, COLUMN_KEY + " IN (" + join + ")", null, (rowId) -> signalNullResult(future, rowId));
        return future;
    }

    /**
     * Wraps a key as a SQL string literal and doubles any single quotes: it's becomes 'it''s', and
     * a null key becomes 'null'.
     */
    static String quote(String key) {
        // escape embedded quotes so a key cannot break out of the SQL literal
        return "'" + String.valueOf(key).replace("'", "''") + "'";
    }

    static void signalNullResult(SettableFuture<Void> future, long rowId) {
        future.set(null);
    }

    public ListenableFuture<Map<String, String>> getUserStates() {
        final SettableFuture<Map<String, String>> future = SettableFuture.create();
        // Columns are later looked up by name, so the order in which SELECT * returns them does
        // not matter.
        String rawQuery = "SELECT * FROM " + TABLE_USER_STATES;
        db.rawQueryAsync(rawQuery, null, new CursorAdapterCallback<Map<String, String>>() {

            @Override
            public Map<String, String> fromCursor(final Cursor cursor) {
                return toMap(cursor);
            }

            @Override
            public void onResult(Map<String, String> result) {
                future.set(result);
            }
        });
        return future;
    }

    public ListenableFuture<Void> storeEvent(MedusaEvent event){
        final SettableFuture<Void> future = SettableFuture.create();

        ContentValues contentValues = new ContentValues();
        // The event's eventTs string goes into the key column, and the whole event, type tag
        // included, is stored as JSON.
        contentValues.put(COLUMN_TIMESTAMP, event.getTimestamp());
        contentValues.put(COLUMN_EVENT_DATA, gson.toJson(event));
        db.insertAsync(TABLE_EVENTS, null, contentValues, rowId -> signalNullInsert(future, rowId));
        return future;
    }

    static void signalNullInsert(SettableFuture<Void> future, long rowId) {
        future.set(null);
    }

    /**
     * Returns at most count events whose timestamp column is greater than sinceTimestamp, oldest
     * first, so the last element holds the largest timestamp in the batch.
     */
    public ListenableFuture<List<MedusaEvent>> getEventsSince(long sinceTimestamp, int count) {
        WiccaLogger.debug(LOG_TAG, "get {} events from store since {}", count, sinceTimestamp);

        final SettableFuture<List<MedusaEvent>> future = SettableFuture.create();
        db.queryAsync(TABLE_EVENTS,
                null,
                COLUMN_TIMESTAMP + " > ?",
                new String[]{String.valueOf(sinceTimestamp)},
                null,
                null,
                COLUMN_TIMESTAMP + " asc",
                String.valueOf(count),
                new CursorAdapterCallback<List<MedusaEvent>>() {

                    @Override
                    public List<MedusaEvent> fromCursor(final Cursor cursor) {
                        return toEvents(cursor);
                    }

                    @Override
                    public void onResult(List<MedusaEvent> result) {
                        future.set(result);
                    }
                }
        );
        return future;
    }

    public ListenableFuture<Long> deleteEventsUntil(long timestamp){
        SettableFuture<Long> future = SettableFuture.create();
        WiccaLogger.debug(LOG_TAG, "delete events from store until {}", timestamp);
        // Rows with a timestamp at or below the given value are removed, and the future receives
        // whatever value deleteAsync hands back.
        db.deleteAsync(TABLE_EVENTS, COLUMN_TIMESTAMP + "<=" + timestamp, null, future::set);
        return future;
    }

    private List<MedusaEvent> toEvents(final Cursor cursor) {
        List<MedusaEvent> events = new ArrayList<>();
        // A null cursor yields an empty list, and every non-null cursor is closed on each path.
        if (cursor == null) return events;
        if (cursor.getCount() <= 0) {
            cursor.close();
            return events;
        }
        try {
            // Any exception, such as malformed JSON, ends the loop and returns the events parsed
            // before it.
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_DATA));
                // Deserializing to MedusaEvent gives base-class objects; Gson accepts either
                // parameters or _parameters and either eventType or _eventType as the field names.
                MedusaEvent event = gson.fromJson(data, MedusaEvent.class);
                events.add(event);
            }
        }
        catch (Exception ignored) {
            // parse error
        }
        finally {
            cursor.close();
        }
        return events;
    }

    private Map<String, String> toMap(final Cursor cursor) {
        Map<String, String> map = new HashMap<>();
        if (cursor == null) return map;
        if (cursor.getCount() <= 0) {
            cursor.close();
            return map;
        }
        try {
            while (cursor.moveToNext()) {
                // key is the table's primary key, so each row adds a distinct entry.
                map.put(cursor.getString(cursor.getColumnIndex(COLUMN_KEY)),
                        cursor.getString(cursor.getColumnIndex(COLUMN_VALUE)));
            }
        } catch (Exception ignored) {
            // return what was read so far
        } finally {
            cursor.close();
        }
        return map;
    }
}
