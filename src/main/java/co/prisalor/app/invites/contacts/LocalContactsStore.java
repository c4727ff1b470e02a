/*
 * Supplies the SQL that drops the local_contacts table, as a one-element list, and logs a debug
 * line each time it is called.
 */
package co.prisalor.app.invites.contacts;

import co.prisalor.logging.WiccaLogger;

import java.util.Arrays;
import java.util.List;

public final class LocalContactsStore {
    private static final String LOG_TAG = LocalContactsStore.class.getSimpleName();

    public static List<String> getDropTableQueries() {
        WiccaLogger.debug(LOG_TAG, "dropping local contacts table");
        return Arrays.asList(String.format("DROP TABLE IF EXISTS %s", "local_contacts"));
    }
}
