package co.prisalor.phonebook;

/**
 * Told by the PhonebookClient each time the device contacts change; a listener overrides what it
 * needs.
 */
public class PhonebookClientListener {
    public void onPhonebookChanged() {
    }
}
