/*
 * Describes one call: the contact, whether it is incoming, whether it is peer-to-peer, and a
 * unique call identifier set after construction. It is Parcelable so it can travel in intents, as
 * ActiveCallNotificationReceiverService does. The contact is written as a nested parcelable and
 * the three other fields go in a Bundle. Identity for equals and hashCode depends only on the
 * identifier.
 */
package co.prisalor.app.activecall;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class CallItem implements Parcelable {
    private static final String BUNDLE_IS_INCOMING_CALL = "bundle_is_incoming_call";
    private static final String BUNDLE_IS_P2P_CALL = "bundle_is_p2p_call";
    private static final String BUNDLE_UNIQUE_CALL_IDENTIFIER = "bundle_unique_call_identifier";
    /**
     * Mutable and set by neither constructor, so it is null until setUniqueCallIdentifier is
     * called; equality and hashing change when it is set.
     */
    private String uniqueCallIdentifier;

    private final ContactItem contactItem;
    private final boolean isP2PCall;
    private final boolean isIncomingCall;

    /**
     * Uses isIncomingCall for both flags, so an incoming call built here counts as P2P and an
     * outgoing one does not.
     */
    public CallItem(final ContactItem contactItem, final boolean isIncomingCall) {
        this(contactItem, isIncomingCall, isIncomingCall);
    }

    public CallItem(final ContactItem contactItem,
                    final boolean isP2PCall,
                    final boolean isIncomingCall) {
        this.contactItem = contactItem;
        this.isP2PCall = isP2PCall;
        this.isIncomingCall = isIncomingCall;
    }


    public String getUniqueCallIdentifier() { return uniqueCallIdentifier; }

    public boolean isIncomingCall() { return this.isIncomingCall; }

    public boolean isP2PCall() { return isP2PCall; }

    public ContactItem getContactItem() {
        return contactItem;
    }

    @Override
    public String toString() {
        return "CallItem{" +
                "isIncomingCall=" + isIncomingCall +
                ", isP2PCall=" + isP2PCall +
                ", uniqueCallIdentifier='" + uniqueCallIdentifier + '\'' +
                ", contactItem=" + contactItem +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel: contact first, then the bundle.
        dest.writeParcelable(contactItem, flags);
        final Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_IS_INCOMING_CALL, isIncomingCall);
        bundle.putBoolean(BUNDLE_IS_P2P_CALL, isP2PCall);
        bundle.putString(BUNDLE_UNIQUE_CALL_IDENTIFIER, uniqueCallIdentifier);
        dest.writeBundle(bundle);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallItem)) return false;
        // Equality is based on the unique call identifier only
        CallItem callItem = (CallItem) o;
        // Two items whose identifiers are both null compare equal, whatever their contacts.
        return uniqueCallIdentifier != null ? uniqueCallIdentifier.equals(callItem.uniqueCallIdentifier) : callItem.uniqueCallIdentifier == null ? true : false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null identifier hashes to 0.
        return uniqueCallIdentifier != null ? uniqueCallIdentifier.hashCode() : 0;
    }

    public void setUniqueCallIdentifier(final String uniqueCallIdentifier) {
        this.uniqueCallIdentifier = uniqueCallIdentifier;
    }

    public static final Creator<CallItem> CREATOR = new Creator<CallItem>() {
        @Override
        public CallItem createFromParcel(Parcel in) {
            final ContactItem contactItem = in.readParcelable(ContactItem
                    .class.getClassLoader());
            // Bundle lookups default to false and null, so a missing key yields a non-incoming,
            // non-P2P call with no identifier.
            final Bundle bundle = in.readBundle();
            final boolean isIncomingCall = bundle.getBoolean(BUNDLE_IS_INCOMING_CALL);
            final boolean isP2PCall = bundle.getBoolean(BUNDLE_IS_P2P_CALL);
            final String uniqueCallIdentifier = bundle.getString(BUNDLE_UNIQUE_CALL_IDENTIFIER);
            final CallItem callItem = new CallItem(contactItem, isP2PCall, isIncomingCall);
            // The identifier is restored through the setter because neither constructor takes it.
            callItem.setUniqueCallIdentifier(uniqueCallIdentifier);

            return callItem;
        }

        @Override
        public CallItem[] newArray(int size) {
            return new CallItem[size];
        }
    };
}
