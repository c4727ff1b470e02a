/*
 * Opens the medusa.sqlite database at version 2, creating the events and user_states tables from
 * MedusaStore's SQL. Each writable handle it returns is tuned for speed over durability.
 */
package co.prisalor.medusa.store;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class MedusaDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "medusa.sqlite";
    private static final int DATABASE_VERSION = 2;

    public MedusaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(MedusaStore.createEventsTableSql());
        sqLiteDatabase.execSQL(MedusaStore.createUserStatesTableSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Moving up from version 1 drops the two per-type event tables and creates the single
        // events table; rows in the dropped tables are discarded, not migrated.
        if (oldVersion <= 1 && newVersion >= 2) {
            sqLiteDatabase.execSQL("DROP TABLE responsiveness_events");
            sqLiteDatabase.execSQL("DROP TABLE analytics_events");
            sqLiteDatabase.execSQL(MedusaStore.createEventsTableSql());
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The SQLiteDatabase object is opened with synchronous=OFF so
        // it won't wait for disk write/cache flush/etc
        SQLiteDatabase wdb = super.getWritableDatabase();
        // This runs on every call, not only when the database is first opened; with synchronous
        // off, writes committed just before a crash or power loss can be lost.
        wdb.execSQL("PRAGMA synchronous=0");
        if (Build.VERSION.SDK_INT >= 11) {
            enableWal(wdb);
        }
        return wdb;
    }

    @TargetApi(11)
    private void enableWal(SQLiteDatabase db) {
        db.enableWriteAheadLogging();
    }
}
