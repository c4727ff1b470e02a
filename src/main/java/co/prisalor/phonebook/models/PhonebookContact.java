/*
 * Immutable contact record with an id, a name, a favorite flag and a list of phone numbers; only
 * the list's contents can change.
 */
package co.prisalor.phonebook.models;

import java.util.ArrayList;
import java.util.List;

public class PhonebookContact
{
    private final long contactId;
    private final String name;
    private final List<String> numbers;
    private final boolean isFavorite;

    public PhonebookContact(long contactId, String name, boolean isFavorite)
    {
        // Starts with an empty ArrayList so numbers can be added later through getNumbers.
        this(contactId, name, new ArrayList<String>(), isFavorite);
    }

    public PhonebookContact(long contactId, String name, List<String> numbers, boolean isFavorite)
    {
        this.contactId = contactId;
        this.name = name;
        // The list is stored by reference, so later changes by the caller show through getNumbers.
        this.numbers = numbers;
        this.isFavorite = isFavorite;
    }

    /**
     * The primitive id is boxed to Long on return.
     */
    public Long getContactId()
    {
        return contactId;
    }

    public String getName()
    {
        return name;
    }

    public List<String> getNumbers()
    {
        return numbers;
    }

    public boolean isFavorite()
    {
        return isFavorite;
    }

    @Override
    public String toString()
    {
        return "PhonebookContact{" +
                "contactId=" + contactId +
                ", name='" + name + '\'' +
                ", numbers=" + numbers +
                ", isFavorite=" + isFavorite +
                '}';
    }
}
