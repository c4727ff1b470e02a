/*
 * Sends handled exceptions, metadata and a username to the Crittercism SDK. Metadata is a JSON
 * object kept in memory, sent to the SDK in full on every change and saved as text in the
 * key-value store. That store reloads it during init, so values put earlier are sent again in
 * later sessions.
 */
package co.prisalor.error_reporting;

import android.app.Application;

import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

public class CrittercismReporter extends IErrorReporter {
    private static final String LOG_TAG = CrittercismReporter.class.getSimpleName();


    private final String DICTIONARY_KEY = "crittercism:key";

    private final KeyValueStore _store;
    private JSONObject _jsonDictionary;


    public CrittercismReporter(KeyValueStore store) {
        _store = store;
    }

    /**
     * The order matters: the dictionary must be loaded before super.init, because super.init calls
     * putCustomData, which dereferences _jsonDictionary.
     */
    public void init(Application application) {

        String appId = AppConfig.getProperty(ErrorConfigKeys.CRITTERICISM_APP_ID);
        Crittercism.initialize(application, appId);
        initDictionary();

        super.init(application);
        WiccaLogger.logD(LOG_TAG, "Initialized CrittercismErrorReporter");

    }

    @Override
    public void handleSilentException(String tag, Exception e) {
        Crittercism.logHandledException(e);
    }

    public void putCustomData(String key, String value) {
        try {
            // put replaces an existing value under the same key, so each key keeps only its latest
            // value.
            _jsonDictionary.put(key, value);
            Crittercism.setMetadata(_jsonDictionary);
            // The whole dictionary is persisted on each call, not just the changed key.
            _store.putString(DICTIONARY_KEY, _jsonDictionary.toString());
        } catch (JSONException e) {
            WiccaLogger.logE(LOG_TAG, e);
        }
    }

    public void setUsername(String username) {
        Crittercism.setUsername(username);
    }


    /**
     * Starts from an empty object. If stored text exists and parses, it replaces that object. If
     * it fails to parse, the error is logged and the dictionary stays empty.
     */
    private void initDictionary() {
        String dictionary =  _store.getString(DICTIONARY_KEY);
        _jsonDictionary = new JSONObject();
        if (dictionary != null) {
            try {
                _jsonDictionary = new JSONObject(dictionary);
            } catch (JSONException e) {
                WiccaLogger.logE(LOG_TAG, e);
            }
        }
    }




}
