/*
 * Holds one locally stored contact: its name, phone number, avatar bytes and two status flags. The
 * invited and sync-pending flags are the only fields with setters, so everything else is fixed
 * when the object is built.
 */
package co.prisalor.app.invites.contacts;

import co.prisalor.utils.PhoneNumber;

public class LocalContact {
    private long _id;
    private long _contactId;
    private String _name;
    private PhoneNumber _phoneNumber;
    private boolean _is_invited;
    private boolean _is_sync_pending;
    private byte[] _avatar;

    public LocalContact(long id,
                        long contactId,
                        String name,
                        PhoneNumber phoneNumber,
                        boolean is_invited,
                        boolean is_sync_pending,
                        byte[] avatar) {
        _id = id;
        _contactId = contactId;
        _name = name;
        _phoneNumber = phoneNumber;
        _is_invited = is_invited;
        _is_sync_pending = is_sync_pending;
        _avatar = avatar;
    }

    public long getId() {
        return _id;
    }

    public long getContactId() {
        return _contactId;
    }

    public String getName() {
        return _name;
    }

    public PhoneNumber getPhoneNumber() {
        return _phoneNumber;
    }

    public boolean isInvited() {
        return _is_invited;
    }

    /**
     * Changes only this object's flag; nothing here writes it back to storage.
     */
    public void setIsInvited(boolean isInvited) {
        _is_invited = isInvited;
    }

    public boolean isSyncPending() {
        return _is_sync_pending;
    }

    public void setIsSyncPending(boolean isSyncPending) {
        _is_sync_pending = isSyncPending;
    }

    /**
     * Returns the array itself, so changes made by a caller show up in this contact.
     */
    public byte[] getAvatar() {
        return _avatar;
    }

    @Override
    public boolean equals(Object contact) {
        // Equality depends on _id alone, so two contacts with the same id but different names or
        // numbers count as equal.
        return contact instanceof LocalContact && ((LocalContact)contact).getId() == getId();
    }

    @Override
    public int hashCode() {
        // Hashing only _id keeps hashCode consistent with equals, so sets and map keys treat
        // contacts with the same id as one entry.
        return Long.valueOf(_id).hashCode();
    }
}
