/*
 * Holds a contact's ids, name, saved number, region code and favorite flag, with every field but
 * the favorite flag final. Gson annotations fix each field's JSON name, and equality rests on id
 * plus saved number.
 */
package co.prisalor.contacts.store.models;

import co.prisalor.utils.PhoneNumber;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Contact implements Serializable {
	/**
	 * Gson writes this field as "id" and also accepts "_id" when reading; the other fields follow
	 * the same pattern.
	 */
	@SerializedName(alternate="_id", value="id")
    private final long id;
    @SerializedName(alternate="_phonebookContactId", value="phonebookContactId")
    private final long phonebookContactId;
    @SerializedName(alternate="_name", value="name")
    private final String name;
	@SerializedName(alternate="_savedNumber", value="savedNumber")
    private final PhoneNumber savedNumber;
    @SerializedName(alternate="_isFavorite", value="isFavorite")
    private boolean isFavorite;
    @SerializedName(alternate="_isoCode", value="isoCode")
    private final String isoCode;

    public Contact(long id, long phonebookContactId, String name, PhoneNumber savedNumber,
                   String isoCode, boolean isFavorite) {
        this.id = id;
        this.phonebookContactId = phonebookContactId;
        this.name = name;
		this.savedNumber = savedNumber;
        this.isFavorite = isFavorite;
        this.isoCode = isoCode;
    }

    public long getId() {
        return id;
    }

    public long getPhonebookContactId() {
        return phonebookContactId;
    }

    public String getName() {
        return name;
    }

	public PhoneNumber getSavedNumber() {
		return savedNumber;
	}

    public String getIsoCode() {
        return isoCode;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * The only mutable field; equals and hashCode ignore it, so changing it keeps a contact's
     * place in a HashSet.
     */
    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when ids match and the saved numbers are equal, so one id with two numbers gives
        // two distinct contacts; name, iso code and favorite flag are ignored.
        return obj instanceof Contact &&
			((Contact) obj).getId() == getId() &&
			((Contact) obj).getSavedNumber().equals(getSavedNumber());
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals: id 7 hashes the string "7-" followed by the
        // number's toString form.
        return (String.valueOf(id) + "-" + getSavedNumber()).hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Contact{");
        sb.append("id=").append(id);
        sb.append(", phonebookContactId=").append(phonebookContactId);
        sb.append(", name='").append(name).append('\'');
		sb.append(", savedNumber=").append(savedNumber);
        sb.append(", isoCode='").append(isoCode).append('\'');
        sb.append(", isFavorite=").append(isFavorite);
        sb.append('}');
        return sb.toString();
    }
}
