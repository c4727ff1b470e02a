/*
 * Central place that opens the app's named key-value stores. Each getter builds a new store object
 * over a fixed name, with no caching, using a static Context that setContext must have set first;
 * ModuleFactory.init does this. Plain stores are BasicKVStore, and some names get a JsonKVStore
 * instead. clearAllStores wipes a fixed list of names plus the default preferences store.
 */
package co.prisalor.app.factories;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import co.prisalor.kvstore.BasicKVStore;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class KVStoreManager {
  private final static String LOG_TAG = KVStoreManager.class.getSimpleName();
  /**
   * Must be set before any store is opened; every getter and opener reads it.
   */
  private static Context context;

  public static void setContext(Context context) {
    KVStoreManager.context = context;
  }

  /**
   * Wraps the app's default shared preferences rather than a named store.
   */
  public static KeyValueStore getDefaultStore() {
    return new BasicKVStore(PreferenceManager.getDefaultSharedPreferences(context));
  }

  /**
   * Each call builds a new wrapper over the given name; callers must use the name with exact
   * spelling, since a different spelling is a different store.
   */
  private static KeyValueStore openStore(String name) {
    return new BasicKVStore(context, name);
  }

  public static JsonKVStore openJsonStore(String name) {
    return new JsonKVStore(context, name);
  }

  public static KeyValueStore getOnboardingStore() {
    return openStore("onboarding");
  }

  public static JsonKVStore getZeusStore() {
    return openJsonStore("zeus");
  }

  public static JsonKVStore getInviteStore() {
    return openJsonStore("invite");
  }

  public static KeyValueStore getConfundoStore() {
    return openStore("confundo_store");
  }

  public static KeyValueStore getConfundoCliStore() {
    return openStore("confundo_cli_store");
  }

  public static KeyValueStore getKuberStore() {
    return openStore("kuber");
  }

  public static KeyValueStore getPhonebookStore() {
    return openStore("phonebook");
  }

  public static KeyValueStore getStreamsStore() {
    return openStore("streams");
  }

  public static KeyValueStore getConmanStore() {
    return openStore("conman");
  }

  public static KeyValueStore getUpdateServiceStore() {
    return openStore("updateService");
  }

  public static KeyValueStore getPushServiceStore() {
    return openStore("pushService");
  }

  public static KeyValueStore getCallInterceptorStore() {
    return openStore("callInterceptor");
  }

  public static KeyValueStore getEventTrackingStore() {
    return openStore("event_tracking");
  }

  public static KeyValueStore getPontusStore() {
    return openStore("pontus_service");
  }

  public static KeyValueStore getCallInitiatorStore() {
    return openStore("call_initator");
  }

  public static KeyValueStore getConfCallInitiatorStore() {
    return openStore("conf_call_initiator");
  }

  public static JsonKVStore getAtroposStore() {
    return openJsonStore("atropos");
  }

  public static JsonKVStore getContactsListStore() {
    return openJsonStore("co.prisalor.app.ui.activities.ContactsListActivity");
  }

  public static JsonKVStore getRingoCallLogStore() {
    return openJsonStore("ringo_call_log");
  }

  public static JsonKVStore getCallLogStore() {
    return openJsonStore("call_log");
  }

  public static KeyValueStore getVerificationStore() {
    return openStore("verification_store");
  }

  public static JsonKVStore getCountryDataStore() {
    return openJsonStore("country_data");
  }

  public static KeyValueStore getAccountManagerStore() {
    return openStore("account_manager");
  }

  public static KeyValueStore getRatingStore() {
    return openStore("rating");
  }

  public static KeyValueStore getRoamingStore() {
    return openStore("roaming");
  }

  /**
   * Looks for the store's preferences XML file under the app's data directory and opens it as a
   * JsonKVStore only if that file is present; otherwise it returns null, so callers can tell an
   * existing store from a new empty one.
   */
  @Nullable
  public static KeyValueStore getExistingStore(String name) {
    File existingStore = new File("/data/data/" + context.getPackageName() +
      "/shared_prefs/" + name + ".xml");
    return existingStore.exists() ? openJsonStore(name) : null;
  }

  /**
   * Any store getter added above needs its name added here too, or its data survives a clear-all;
   * names are matched by exact spelling.
   */
  public static void clearAllStores() {
    List<String> stores = new ArrayList<>();
    stores.add("rating");
    stores.add("onboarding");
    stores.add("zeus");
    stores.add("atropos");
    stores.add("pontus_service");
    stores.add("event_tracking");
    stores.add("callInterceptor");
    stores.add("pushService");
    stores.add("conman");
    stores.add("streams");
    stores.add("kuber");
    stores.add("confundo_store");
    stores.add("confundo_cli_store");
    stores.add("co.prisalor.app.ui.activities.ContactsListActivity");
    stores.add("AccountSummaryActivity");
    stores.add("medusa-store");
    stores.add("verification_store");
    stores.add("country-data");
    stores.add("account_manager");
    stores.add("call_log");
    stores.add("ringo_call_log");
    stores.add("phonebook");
    stores.add("call_initator");
    stores.add("conf_call_initiator");
    stores.add("invite");
    stores.add("roaming");

    for (String store : stores) {
      // Every name is opened as a BasicKVStore, including names that the getters open as JSON
      // stores; the boolean from clear is only logged, so a failed clear does not stop the loop.
      boolean status = openStore(store).clear();
      WiccaLogger.debug(LOG_TAG, "Cleared store: " + store + " - " + status);
    }

    // Clear the default store
    getDefaultStore().clear();
  }
}
