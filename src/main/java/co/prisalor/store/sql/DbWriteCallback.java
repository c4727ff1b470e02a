/*
 * Callback that receives the row id of an inserted database row.
 */
package co.prisalor.store.sql;

public interface DbWriteCallback {
    public void onWritten(long insertRowId);
}
