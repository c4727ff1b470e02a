/*
 * Column names of the contacts_new table, each constant spelled as its column.
 */
package co.prisalor.contacts.store;

enum ContactsTable {
    _id, contact_id, name, iso_country_code, full_number, is_favorite;
    public static final String TABLE_NAME = "contacts_new";
}
