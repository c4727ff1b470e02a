/*
 * Supplies a one-statement list that drops the legacy contacts table if it exists, logging at
 * debug level on each call.
 */
package co.prisalor.contacts.store;

import co.prisalor.logging.WiccaLogger;

import java.util.Arrays;
import java.util.List;

public class OldContactsSqlStore {
    private static final String LOG_TAG = OldContactsSqlStore.class.getSimpleName();

    public static List<String> getDropTableSql() {
        WiccaLogger.debug(LOG_TAG, "dropping old contacts table");
        return Arrays.asList(String.format("DROP TABLE IF EXISTS %s", "contacts"));
    }
}
