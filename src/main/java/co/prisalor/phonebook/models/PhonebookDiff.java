/*
 * Pairs the contacts to add or update with the ids of contacts to remove.
 */
package co.prisalor.phonebook.models;

import java.util.List;

public class PhonebookDiff {
    private List<PhonebookContact> toBeAddedOrUpdated;
    private List<Long> toBeRemoved;

    public PhonebookDiff(List<PhonebookContact> toBeAddedOrUpdated, List<Long> toBeRemoved) {
        this.toBeAddedOrUpdated = toBeAddedOrUpdated;
        this.toBeRemoved = toBeRemoved;
    }

    public List<PhonebookContact> getToBeAddedOrUpdated() {
        return toBeAddedOrUpdated;
    }

    public List<Long> getToBeRemoved() {
        return toBeRemoved;
    }

    @Override
    public String toString() {
        // Prints only the two sizes, so both lists must be non-null.
        return "PhonebookDiff: addOrUpdate[" + toBeAddedOrUpdated.size() + "] remove[" + toBeRemoved.size() + "]";
    }
}
