package co.prisalor.store.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.threading.Later;

import java.util.concurrent.Future;

/**
 * A Db helper for getting data <em>to and from</em> SQLite.
 *
 * {@link #queryNoLimit(String, String[], String, String[], String, String, String)} should be used with <strong>caution</strong>
 * This won't be efficient for large result sets, since it'll retrieve ALL data
 *
 */
public class SqlDb {
  private final static String LOGTAG = SqlDb.class.getSimpleName();
  private final SQLiteDatabase db;

  public SqlDb(SQLiteDatabase db) {
    this.db = db;
  }

  public <RESULT> Future<RESULT> rawQueryAsync(final String sql, final String[] selectionArgs, final CursorAdapterCallback<RESULT> adapterCallback) {
    final Later<RESULT> result = new Later<>();

    // The Future from the read pool is attached to the Later, so the caller can hold the Later at
    // once; set() below fills in the value once the query finishes on the read thread.
    result.setFuture(SqlDBThreads.scheduleRead(new Runnable() {

      @Override
      public void run() {
        Cursor cursor = db.rawQuery(sql, selectionArgs);
        // The callback turns the cursor into a result on the read thread; nothing here closes the
        // cursor, so that is left to fromCursor.
        final RESULT res = adapterCallback.fromCursor(cursor);
        // The value is set before onResult is posted, so a caller waiting on the Future can get
        // the result before the UI callback runs.
        result.set(res);

        // onResult is always invoked on the UI thread, unlike fromCursor, so only onResult may
        // touch views.
        ExecutorUtils.ui.execute(new Runnable() {
          @Override
          public void run() {
            // Unlike writes, adapterCallback is never null-checked here; a null callback throws on
            // the read thread before set() runs.
            adapterCallback.onResult(res);
          }
        });

      }
    }));

    return result;

  }

  public <RESULT> Future<RESULT> queryAsync(final String table, final String[] columns, final String selection,
                                            final String[] selectionArgs, final String groupBy, final String having,
                                            final String orderBy, final String limit, final CursorAdapterCallback<RESULT> pCallback) {

    final Later<RESULT> result = new Later<>();

    result.setFuture(SqlDBThreads.scheduleRead(new Runnable() {

      @Override
      public void run() {
        // Goes through query(), so a null limit here returns every matching row.
        Cursor cursor = query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        final RESULT res = pCallback.fromCursor(cursor);
        result.set(res);

        ExecutorUtils.ui.execute(new Runnable() {
          @Override
          public void run() {
            pCallback.onResult(res);
          }
        });

      }
    }));

    return result;

  }

  public Future<Integer> deleteAsync(final String table, final String whereClause, final String[] whereArgs, final DbWriteCallback pCallback) {
    final Later<Integer> result = new Later<>();

    // Writes go through the write pool, reads through the read pool; only SqlDBThreads decides how
    // the two are ordered or kept apart.
    result.setFuture(SqlDBThreads.scheduleWrite(new Runnable() {
      @Override
      public void run() {
        int deleted = delete(table, whereClause, whereArgs);
        result.set(deleted);
        // The row count reaches the Future before the UI callback, and a null callback just skips
        // the UI step.
        performWriteCallback(pCallback, deleted);
      }

    }));

    return result;
  }

  public Future<Long> insertWithConflictAsync(final String table, final String nullColumnHack, final ContentValues values, final int conflictAlgorithm, final DbWriteCallback pCallback) {
    final Later<Long> result = new Later<Long>();
    result.setFuture(SqlDBThreads.scheduleWrite(new Runnable() {
      @Override
      public void run() {
        // Returns whatever SQLiteDatabase.insertWithOnConflict returns; -1 means no row was
        // inserted, and that value is still passed to the callback as is.
        long inserted = insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
        result.set(inserted);
        performWriteCallback(pCallback, inserted);
      }
    }));

    return result;
  }

  public Future<Long> insertAsync(final String table, final String nullColumnHack, final ContentValues values, final DbWriteCallback pCallback) {
    final Later<Long> result = new Later<Long>();
    result.setFuture(SqlDBThreads.scheduleWrite(new Runnable() {
      @Override
      public void run() {
        // As with the conflict variant, -1 means the insert failed and is passed on unchanged.
        long inserted = insert(table, nullColumnHack, values);
        result.set(inserted);
        performWriteCallback(pCallback, inserted);
      }
    }));

    return result;
  }

  // synchronous methods

  @Deprecated
  public void beginTransaction() {
    db.beginTransaction();
  }

  @Deprecated
  public void endTransaction() {
    db.endTransaction();
  }

  @Deprecated
  public void setTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  /**
   * @see {@link SQLiteDatabase#replace(String, String, ContentValues)}
   */
  @Deprecated
  public long replace(String table, String whereClause, ContentValues values) {
    return db.replace(table, whereClause, values);
  }

  /**
   *  <em>Don't directly call this if you can use {@link #insertAsync(String, String, ContentValues, DbWriteCallback)}</em>
   * @see {@link SQLiteDatabase#insert(String, String, ContentValues)}
   */
  @Deprecated
  public long insert(String table, String nullColumnHack, ContentValues values) {
    return db.insert(table, nullColumnHack, values);
  }

  /**
   *  <em>Don't directly call this if you can use {@link #insertWithConflictAsync(String, String, ContentValues, int, DbWriteCallback)}</em>
   * @see {@link SQLiteDatabase#insertWithOnConflict(String, String, ContentValues, int)}
   */
  @Deprecated
  public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
    return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
  }

  /**
   * <em>Don't directly call this if you can use {@link #deleteAsync(String, String, String[], DbWriteCallback)}</em>
   * @see {@link SQLiteDatabase#delete(String, String, String[])}
   */
  @Deprecated
  public int delete(String table, String whereClause, String[] whereArgs) {
    return db.delete(table, whereClause, whereArgs);
  }

  /**
   *
   * <em>Don't directly call this if you can use {@link #queryAsync(String, String[], String, String[], String, String, String, String, CursorAdapterCallback)}</em>
   * @see {@link SQLiteDatabase#query(String, String[], String, String[], String, String, String, String)}
   */
  @Deprecated
  public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  /**
   * <em>Don't directly call this if you can use {@link #queryAsync(String, String[], String, String[], String, String, String, String, CursorAdapterCallback)}</em>
   */
  @Deprecated
  public Cursor queryNoLimit(String table, String[] columns, String selection,
                             String[] selectionArgs, String groupBy, String having,
                             String orderBy) {
    // A null limit removes the LIMIT clause, so the whole result set is loaded.
    return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
  }

  /**
   * The callback is optional; when present it gets the insert row id or the delete count, always
   * on the UI thread.
   */
  private static void performWriteCallback(final DbWriteCallback pCallback, final long pResult) {
    if (pCallback != null) {
      ExecutorUtils.ui.execute(new Runnable() {
        @Override
        public void run() {
          pCallback.onWritten(pResult);
        }
      });
    }
  }

}
