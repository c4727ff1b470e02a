/*
 * Wraps a bare phone number as a Contact with ids -1, no name and a region code derived from the
 * number, passing "ZZ" as the second argument.
 */
package co.prisalor.contacts.store.models;

import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;

public class UnsavedContact extends Contact {
    public UnsavedContact(PhoneNumber unsavedNumber) {
        super(-1, -1, null,
                unsavedNumber, PhoneNumberBoilingUtils.getRegionCode(unsavedNumber, "ZZ"), false);
    }

    @Override
    public boolean equals(Object o) {
        // Matches any Contact with the same formatted number, whatever its id, although
        // Contact.equals in the other direction also compares ids.
        return o instanceof Contact && getSavedNumber().getFormattedNumber()
                .equals(((Contact) o).getSavedNumber().getFormattedNumber());
    }

    @Override
    public int hashCode() {
        return getSavedNumber().getFormattedNumber().hashCode();
    }
}
