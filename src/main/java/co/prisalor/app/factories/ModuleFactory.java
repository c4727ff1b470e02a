/*
 * Creates the app's shared data modules once in init and hands them out through static getters,
 * which return null until init runs. The order in init matters: KVStoreManager gets its context
 * first, and the writable database is opened before the contacts store that wraps it.
 * ServiceFactory later reads the phonebook client from here.
 */
package co.prisalor.app.factories;

import android.content.Context;

import co.prisalor.app.modules.DatabaseHelper;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.phonebook.PhonebookClient;
import co.prisalor.store.sql.SqlDb;
import co.prisalor.utils.UserInfoHelper;

public class ModuleFactory {

  private static ContactsStore contactsStore;
  private static SqlDb sqlDbModule;
  private static PhonebookClient phonebookClient;

  public static void init(Context context) {
    KVStoreManager.setContext(context);
    initDatabase(context);
    initContactsStore(sqlDbModule);
    phonebookClient = new PhonebookClient(context);
    UserInfoHelper.setContext(context);
  }

  public static ContactsStore getContactsStore() {
    return contactsStore;
  }

  private static void initDatabase(Context context) {
    DatabaseHelper databaseHelper = new DatabaseHelper(context);
    sqlDbModule = new SqlDb(databaseHelper.getWritableDatabase());
  }

  private static void initContactsStore(SqlDb sqlDbModule) {
    contactsStore = new ContactsStore(sqlDbModule);
  }

  public static PhonebookClient getPhonebookClient() {
    return phonebookClient;
  }
}
