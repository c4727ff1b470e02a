/*
 * Holds a contact id with a version string and a deleted flag; only the version and the flag can
 * change after construction.
 */
package co.prisalor.phonebook.models;

public class DirtyContactInformation {
    private Long contactId;
    private String version;
    private boolean isDeleted;

    public DirtyContactInformation(Long contactId, String version, boolean isDeleted) {
        this.contactId = contactId;
        this.version = version;
        this.isDeleted = isDeleted;
    }

    /**
     * New records default to not deleted.
     */
    public DirtyContactInformation(Long contactId, String version) {
        this(contactId, version, false);
    }

    public Long getContactId() {
        return contactId;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;

        if (object instanceof DirtyContactInformation) {
            DirtyContactInformation other = (DirtyContactInformation) object;

            // The deleted flag is ignored here, so a deleted and a live record with the same id
            // and version are equal.
            equal = (other.getContactId().equals(this.getContactId()))
                    && (other.getVersion().equals(this.getVersion()));
        }

        return equal;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public int hashCode()
    {
        // Hashing by id alone stays consistent with equals, since equal records share an id;
        // records that differ only in version share a hash but are unequal.
        return contactId.hashCode();
    }
}
