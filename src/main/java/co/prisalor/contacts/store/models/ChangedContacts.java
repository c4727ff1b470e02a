/*
 * Pairs a list of contacts with whether they were added_or_updated or deleted. The list reference
 * is kept as passed, so later changes to it show through getContacts.
 */
package co.prisalor.contacts.store.models;

import java.util.List;

public class ChangedContacts {
    private List<Contact> contacts;
    private Status status;
    
    public ChangedContacts(List<Contact> contacts, Status status) {
        this.contacts = contacts;
        this.status = status;
    }
    
    public List<Contact> getContacts() {
        return contacts;
    }
    
    public Status getStatus() {
        return status;
    }
    
    public enum Status {
        added_or_updated, deleted;
    }
}
