/*
 * Static holder that picks the process-wide error reporter. The first init chooses the Crittercism
 * reporter when error_reporting.enabled is true in AppConfig, and the dummy one otherwise. Before
 * init, getErrorReporter returns null.
 */
package co.prisalor.error_reporting;

import android.app.Application;
import android.content.Context;

import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.BasicKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

public class WiccaErrorReporter {
    private static final String LOG_TAG = WiccaErrorReporter.class.getSimpleName();
    private static IErrorReporter _errorReporter;
    private static String STORE_NAME = "error_reporting";

    public static IErrorReporter getErrorReporter() {
        return _errorReporter;
    }

    public static void init(Application application) {
        WiccaLogger.logD(LOG_TAG, "Initializing error reporter");
        // A store over the private "error_reporting" shared preferences is built on every call,
        // but only the first Crittercism creation uses it.
        KeyValueStore store = new BasicKVStore(application.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE));
        // The reporter is chosen only once. Later calls keep the existing instance, whatever the
        // config says by then.
        if (_errorReporter == null) {
            if (AppConfig.getBoolean(ErrorConfigKeys.ERROR_REPORTING_ENABLED)) {
                WiccaLogger.logD(LOG_TAG, "Initialized Crittercism error reporter");
                _errorReporter = new CrittercismReporter(store);
            }
            else {
                WiccaLogger.logD(LOG_TAG, "Initialized dummy error reporter");
                _errorReporter = new DummyErrorReporter();

            }

        }
        // Runs on every call, including repeat ones, so the chosen reporter's init can run more
        // than once.
        getErrorReporter().init(application);
    }


}
