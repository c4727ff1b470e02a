/*
 * Keeps an in-memory call log, newest first, and saves it as one JSON value in a key-value store.
 * The constructor loads the saved list and deletes a "recent_contacts" entry from the contacts
 * list store. logCall looks up the contact for a number through an async callback and falls back
 * to an unsaved contact. Either way the call goes through addCall, which places it at the front,
 * records a last-modified time, fires both events and writes the whole list back. getContacts and
 * getCallListItems build views from the same list.
 */
package co.prisalor.app.call_log;

import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.ui.models.CallListItem;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.event.Event;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class RingoCallLogService {

  /**
   * The whole list is stored under this single key, so each save replaces the earlier value.
   */
  private static final String CALL_LOG_KEY = "call_log";
  private static final String LOG_TAG = RingoCallLogService.class.getSimpleName();
  private static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
  /**
   * The Gson TypeToken keeps the generic element type, so deserialization rebuilds Call objects
   * rather than generic maps.
   */
  private static final Type CALL_LOG_LIST_TYPE = new TypeToken<List<Call>>(){}.getType();

  public final Event<Call> ringoNewCallInCallLogEvent = new Event<>("ringo new call in call log");
  public final Event<List<CallListItem>> ringoCallLogUpdatedEvent = new Event<>("ringo call log updated");
  private final JsonKVStore kvStore;
  /**
   * A copy-on-write list lets getContacts and getCallListItems iterate over a snapshot, so a
   * change made during iteration never throws ConcurrentModificationException.
   */
  private List<Call> callLog = new CopyOnWriteArrayList<>();
  private final ContactsStore contactsStore = ModuleFactory.getContactsStore();

  public RingoCallLogService(final JsonKVStore kvStore) {
    this.kvStore = kvStore;
    // Loading has to come first, because loadCallLog replaces the field and would drop any call
    // added before it.
    loadCallLog();
    removeRecentContacts();
  }

  private void removeRecentContacts() {
    if (KVStoreManager.getContactsListStore().contains("recent_contacts")) {
      KVStoreManager.getContactsListStore().remove("recent_contacts");
    }
  }

  private void updateLastModifiedTime() {
   // The timestamp lives in the same store as the list, and this class reads it back only for the
   // log line.
   kvStore.putLong(LAST_MODIFIED_TIME, System.currentTimeMillis());
    WiccaLogger.debug(LOG_TAG, "LAST_MODIFIED_TIME is changed to " + kvStore.getLong(LAST_MODIFIED_TIME));
  }

  private void loadCallLog() {
    // The store returns whatever list type the deserializer built, or null when the key is absent.
    // Either result is turned into a copy-on-write list below.
    callLog = kvStore.getObject(CALL_LOG_KEY, CALL_LOG_LIST_TYPE);
    if(callLog == null) {
      callLog = new CopyOnWriteArrayList<>();
    } else {
      callLog = new CopyOnWriteArrayList<>(callLog);
    }
  }

  public void addCall(Call call) {

    // Ensure call has a time.
    if (call.getTime() == 0) {
      call.setTime(System.currentTimeMillis());
    }

    // Removing first, through Call.equals, moves an existing equal call to the front instead of
    // duplicating it. For example, [A, B] plus B gives [B, A].
    callLog.remove(call);
    callLog.add(0, call);
    updateLastModifiedTime();
    // Listeners are notified before the list is persisted, so they see the new in-memory state
    // even if the write fails.
    ringoNewCallInCallLogEvent.fire(call);
    ringoCallLogUpdatedEvent.fire(getCallListItems());

    kvStore.putObject(CALL_LOG_KEY, callLog);
  }

  public void logCall(final PhoneNumber number, final CallFlowType callFlowType) {
    // The lookup reports through a callback. Both the success branch and the error branch end in
    // logCallForContact.
    contactsStore.getContactByNumber(number, new ICallback<Contact, Void>() {
      @Override
      public void onError(Void result) {
        onContactNotFound(result);
      }

      @Override
      public void onSuccess(Contact errorCode) {
        onContactFound(errorCode);
      }

      public void onContactFound(Contact contact) {
        logCallForContact(contact, callFlowType);
      }

      public void onContactNotFound(Void nullObj) {
        WiccaLogger.debug(LOG_TAG, "Contact not present in store. Creating dummy contact.");
        // Wrapping the bare number in an UnsavedContact gives the call a contact even when the
        // number is not saved.
        logCallForContact(new UnsavedContact(number), callFlowType);
      }
    });
  }

  private void logCallForContact(Contact contact, CallFlowType callFlowType) {
    Call call = new Call.CallBuilder()
      .addContact(contact)
      .setCallFlowType(callFlowType)
      .build();

    addCall(call);
  }

  public Set<Contact> getContacts() {
    // The HashSet drops a contact that appears in several calls, using Contact equality, and it
    // keeps no order.
    Set<Contact> contacts = new HashSet<>();
    for (Call call : callLog) {
      for (Contact contact : call.getContacts()) {
        contacts.add(contact);
      }
    }
    return contacts;
  }

  /**
   * The call log as list rows, newest first, one row for each call.
   */
  public List<CallListItem> getCallListItems() {
    List<CallListItem> items = new ArrayList<>();
    for (Call call : callLog) {
      items.add(new CallListItem(call, 1));
    }
    return items;
  }

  public void clearCallLog() {
    callLog = new CopyOnWriteArrayList<>();
  }

}
