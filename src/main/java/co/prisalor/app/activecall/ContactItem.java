/*
 * Carries a contact's ids, display name and phone number between Android components as a
 * Parcelable. Built from a store Contact or from raw values, it is written to a parcel as one
 * Bundle and read back by CREATOR from that same Bundle. Null ids travel as the sentinel
 * NO_CONTACT_ID and are turned back into null on read. The phone number is split into country code
 * and national number strings and rebuilt from them.
 */
package co.prisalor.app.activecall;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.PhoneNumber;

public class ContactItem implements Parcelable {
    private static final String BUNDLE_CONTACT_ID = "bundle_contact_id";
    private static final String BUNDLE_PHONEBOOK_ID = "bundle_phonebook_id";
    private static final String BUNDLE_DISPLAY_NAME = "bundle_display_name";
    private static final String BUNDLE_COUNTRY_CODE = "bundle_country_code";
    private static final String BUNDLE_NATIONAL_NUMBER = "bundle_national_number";
    /**
     * Sentinel for an absent id in the bundle; the contact id and the phonebook id both use it.
     */
    private static final long NO_CONTACT_ID = -1;

    private Long contactId;
    private Long phonebookId;
    private String displayName;
    private PhoneNumber phoneNumber;

    public ContactItem(Long contactId, Long phonebookId, String displayName,
            PhoneNumber phoneNumber) {
        this.contactId = contactId;
        this.phonebookId = phonebookId;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
    }

    /**
     * A store contact with id -1 gets a null contact id; the phonebook id is taken as given.
     */
    public ContactItem(Contact contact) {
        this(contact.getId() == NO_CONTACT_ID ? null : contact.getId(), contact.getPhonebookContactId(), contact.getName(),
                contact.getSavedNumber());
    }

    public Long getContactId() {
        return contactId;
    }

    public Long getPhonebookId() {
        return phonebookId;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel parcel) {
            return parseFromParcel(parcel);
        }

        @Override
        public ContactItem[] newArray(int size) {
            return newContactItemArray(size);
        }

        // Mirrors writeToParcel key by key, so the two must change together.
        public ContactItem parseFromParcel(Parcel parcel) {
            Bundle bundle = parcel.readBundle();
            Long bundleContactId = bundle.getLong(BUNDLE_CONTACT_ID);
            // Example: a contactId of null is written as -1 and read back as null, while 42
            // round-trips as 42. A stored id of -1 also comes back as null.
            Long contactId = bundleContactId == NO_CONTACT_ID ? null : bundleContactId;

            // Bundle.getLong yields 0 for a missing key, so only an explicit -1 becomes null.
            Long bundlePhonebookId = bundle.getLong(BUNDLE_PHONEBOOK_ID);
            Long phonebookId = bundlePhonebookId == NO_CONTACT_ID ? null : bundlePhonebookId;

            String displayName = bundle.getString(BUNDLE_DISPLAY_NAME);
            String countryCode = bundle.getString(BUNDLE_COUNTRY_CODE);
            String nationalNumber = bundle.getString(BUNDLE_NATIONAL_NUMBER);
            // The number is rebuilt from the two strings written in writeToParcel rather than
            // parcelled as an object.
            PhoneNumber phoneNumber = new PhoneNumber(countryCode, nationalNumber);

            return new ContactItem(contactId, phonebookId, displayName, phoneNumber);
        }

        public ContactItem[] newContactItemArray(int size) {
            return new ContactItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Everything goes into one Bundle so that parseFromParcel can read it back with a single
     * readBundle.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        if (contactId == null) {
            bundle.putLong(BUNDLE_CONTACT_ID, NO_CONTACT_ID);
        } else {
            bundle.putLong(BUNDLE_CONTACT_ID, contactId);
        }
        if (phonebookId == null) {
            bundle.putLong(BUNDLE_PHONEBOOK_ID, NO_CONTACT_ID);
        } else {
            bundle.putLong(BUNDLE_PHONEBOOK_ID, phonebookId);
        }
        bundle.putString(BUNDLE_DISPLAY_NAME, displayName);
        // The phone number is flattened to its country code and national number, the same keys
        // read back in parseFromParcel.
        bundle.putString(BUNDLE_COUNTRY_CODE, phoneNumber.getCountryCode());
        bundle.putString(BUNDLE_NATIONAL_NUMBER, phoneNumber.getNationalNumber());
        parcel.writeBundle(bundle);
    }

    @Override
    public String toString() {
        return "ContactItem{" +
                "phonebookId=" + phonebookId +
                ", displayName='" + displayName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
