/*
 * Opens and migrates the app's SQLite database, which is at schema version 5. A fresh install runs
 * only the contacts table creation. An older install runs each upgrade block whose threshold it
 * falls under, in order, so one upgrade can span several versions. Every step is a list of SQL
 * strings gathered from the contact store classes and run one after another.
 */
package co.prisalor.app.modules;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.prisalor.app.invites.contacts.LocalContactsStore;
import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.contacts.store.OldContactsSqlStore;
import co.prisalor.logging.WiccaLogger;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = DatabaseHelper.class.getSimpleName();
    private static final String databaseName = "co.prisalor.sqlite";

    public DatabaseHelper(Context context) {
        // A null cursor factory means the default cursors. Raising the version number makes
        // Android call onUpgrade with the stored version as oldVersion.
        super(context, databaseName, null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        WiccaLogger.debug(LOG_TAG, "onCreate");

        List<String> statements = new ArrayList<>();
        statements.addAll(ContactsSqlStore.getCreateTableStatements());
        executeStatements(db, statements);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks stack rather than exclude each other. From version 3 both blocks run: first
        // the legacy schema and drops, then the favorite column. From version 4 only the second
        // block runs.
        if (oldVersion <= 3) {
            List<String> statements = new ArrayList<>();
            // The legacy schema statements are queued before the drops for the old stores.
            statements.addAll(ContactsSqlStore.getLegacySchema());
            statements.addAll(OldContactsSqlStore.getDropTableSql());

            List<String> obsoleteContactStoreTables = LocalContactsStore.getDropTableQueries();
            statements.addAll(obsoleteContactStoreTables);

            executeStatements(db, statements);
        }

        if (oldVersion <= 4) {
            List<String> statements = new ArrayList<>();
            statements.add(ContactsSqlStore.getAddFavoriteColumnSql());
            executeStatements(db, statements);
        }
    }

    // ************************************************************************
    // Private Methods
    // ************************************************************************

    private static void executeStatements(SQLiteDatabase db, List<String> statements) {
        // Statements run in list order. A failing execSQL throws SQLException, and the statements
        // after it are not run.
        for (String statement : statements) {
            db.execSQL(statement);
        }
    }
}
