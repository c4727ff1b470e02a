/*
 * Declares how to turn a map of cursors keyed by QueryParams into a payload, and how to receive a
 * payload.
 */
package co.prisalor.store.sql;

import android.database.Cursor;

import java.util.Map;

public interface BatchCursorAdapterCallback<T> {
    public T convert(Map<QueryParams, Cursor> asdf);
    public void callback(T payload);
}
