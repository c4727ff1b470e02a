/*
 * Turns a SIP call into a CallItem asynchronously. The user part of the remote URI is parsed into
 * a phone number and looked up in the contact store. The returned future is completed from the
 * store callback with an item built from the found contact or, if the fetch fails, from an
 * UnsavedContact wrapping the parsed number. The item keeps the call's direction and unique
 * identifier, so CallManager can match it back to its call records.
 */
package co.prisalor.app.activecall;

import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.dornevex.droid.sipwrapper.SIPCall;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.i18n.phonenumbers.NumberParseException;

public class CallObjectConverter {
  private static final String LOG_TAG = CallObjectConverter.class.getSimpleName();

  private SipEndpointUtil sipEndpointUtil;
  private ContactsStore contactService;

  public CallObjectConverter(ContactsStore contactService, SipEndpointUtil sipEndpointUtil) {
    this.sipEndpointUtil = sipEndpointUtil;
    this.contactService = contactService;
  }

  public ListenableFuture<CallItem> toCallItem(final SIPCall sipCall) {
    String remoteUri = sipEndpointUtil.extractUserPart(sipCall.getRemoteUserURI());
    PhoneNumber phoneNumber = null;
    try {
      // If parsing fails the number stays null and the lookup still runs with null, so an
      // unparseable caller still produces an item.
      phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(remoteUri,
              "ZZ");
    } catch (NumberParseException e) {
      // the number stays null when it cannot be parsed
    }
    WiccaLogger.debug(LOG_TAG, "Searching for contact with number: " + phoneNumber);
    final SettableFuture<CallItem> callItemSettableFuture = SettableFuture.create();

    final PhoneNumber finalNumber = phoneNumber;
    // onSuccess receives the found Contact, and onError is a fetch failure. Either path completes
    // the future, so callers are never left waiting on it.
    contactService.getContactByNumber(phoneNumber, new ICallback<Contact, Void>() {
      @Override
      public void onError(Void aVoid) {
        onContactFetchFailed(aVoid);
      }

      @Override
      public void onSuccess(Contact contact) {
        onContactFound(contact);
      }

      public void onContactFound(Contact contact) {
        WiccaLogger.debug(LOG_TAG, "Contact found: " + finalNumber);
        CallItem item = buildCallItem(contact);
        callItemSettableFuture.set(item);
      }

      public void onContactFetchFailed(Void ignored) {
        WiccaLogger.error(LOG_TAG, "Store fetch failed");
        // A failed lookup still completes the future, with an unsaved contact built from the same
        // number.
        callItemSettableFuture.set(buildCallItem(new UnsavedContact(finalNumber)));
      }

      private CallItem buildCallItem(Contact contact) {
        ContactItem contactItem = new ContactItem(contact);
        // Direction and unique id are copied from the SIP call so the item can be matched against
        // CallManager's per-id meta info.
        CallItem callItem = new CallItem(contactItem, sipCall.isIncomingCall());
        callItem.setUniqueCallIdentifier(sipCall.getUniqueCallIdentifier());
        return callItem;
      }
    });
    return callItemSettableFuture;
  }

}
