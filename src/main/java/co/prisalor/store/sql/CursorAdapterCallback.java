/*
 * Pairs a mapping from a Cursor's current row to T with a consumer of the resulting T.
 */
package co.prisalor.store.sql;

import android.database.Cursor;

public interface CursorAdapterCallback<T> {
    public T fromCursor(Cursor cursor);
    public void onResult(T t);
}
