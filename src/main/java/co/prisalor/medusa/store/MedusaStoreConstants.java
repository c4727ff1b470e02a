/*
 * Table and column names for the local store: a key-value table for user states, and two event
 * tables that share one id column and one data column.
 */
package co.prisalor.medusa.store;

public class MedusaStoreConstants {

    public class UserStatesTable {
        public static final String USER_STATES_TABLE_NAME = "user_states";

        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    /**
     * Both event tables use the same ID and EVENT_DATA column names, so one row layout serves
     * either table.
     */
    public class EventsTables {

        public static final String ANALYTICS_EVENTS_TABLE_NAME = "analytics_events";
        public static final String RESPONSIVENESS_EVENTS_TABLE_NAME = "responsiveness_events";

        public static final String ID = "event_id";
        public static final String EVENT_DATA = "event_data";
    }
}
