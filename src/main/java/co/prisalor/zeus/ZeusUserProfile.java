/*
 * Holds a user profile that ZeusProteusClient builds from a server response. Only the email array
 * is copied when read; the mobile list, preferences and preference map are returned as the stored
 * references.
 */
package co.prisalor.zeus;

import co.prisalor.utils.PhoneNumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ZeusUserProfile {
    private final String guid;
    private final String version;
    private final String firstName;
    private final String lastName;
    private final String imageUri;
    private final String[] emails;
    private final List<PhoneNumber> mobiles;
    private final PhoneNumber primaryMobile;
    private final List<Object> preferences;
    private HashMap<String, Object> preferenceMap;

    public ZeusUserProfile(String guid, String version, String firstName, String lastName, String imageUri, String[] emails, List<PhoneNumber> mobiles,
                           PhoneNumber primaryMobile, List<Object> preferences, HashMap<String, Object> preferenceMap) {
        this.guid = guid;
        this.version = version;
        this.firstName = firstName;
        this.lastName = lastName;
        this.imageUri = imageUri;
        this.emails = emails;
        this.mobiles = mobiles;
        this.primaryMobile = primaryMobile;
        this.preferences = preferences;
        this.preferenceMap = preferenceMap;
    }

    public String getGuid() {
        return guid;
    }

    public String getVersion() {
        return version;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String[] getEmails() {
        // Returns a copy so callers cannot change the stored array; a null array stays null.
        return this.emails == null ? null : Arrays.copyOf(this.emails, this.emails.length);
    }

    public List<PhoneNumber> getMobiles() {
        // Returns the stored list itself, not a copy.
        return mobiles;
    }

    public PhoneNumber getPrimaryMobile() {
        return primaryMobile;
    }

    public List<Object> getPreferences() {
        return preferences;
    }

    public HashMap<String, Object> getPreferenceMap() {
        return preferenceMap;
    }

    @Override
    public String toString() {
        // Entries are appended without separators, so emails a and b print as 'a''b'; preferences
        // and the primary mobile are not printed.
        final StringBuilder sb = new StringBuilder("ZeusUserProfile{");
        sb.append("guid='").append(guid).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", firstName='").append(firstName).append('\'');
        sb.append(", lastName='").append(lastName).append('\'');
        sb.append(", imageUri='").append(imageUri).append('\'');
        sb.append(", emails=[");
        if (emails != null) {
            for (int i = 0; i < emails.length; i++) {
                sb.append( '\'').append(emails[i]).append('\'');
            }
        }
        sb.append("], mobiles=[");
        if (mobiles != null) {
            for (int i = 0; i < mobiles.size(); i++) {
                sb.append( '\'').append(mobiles.get(i).toString()).append('\'');
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
