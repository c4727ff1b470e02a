/*
 * Lists the column names for the local_contacts table, with the phone number split into country
 * code and national number.
 */
package co.prisalor.app.invites.contacts;

public enum LocalContactsTable {
    _id,
    contact_id,
    name,
    country_code,
    national_number,
    is_sync_pending,
    is_invited,
    avatar;

    public static final String TABLE_NAME = "local_contacts";
}
