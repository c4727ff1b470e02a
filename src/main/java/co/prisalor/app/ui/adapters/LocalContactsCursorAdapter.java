/*
 * Binds local contacts from a cursor into rows with a check box, a name, a formatted number, an
 * avatar and, when enabled, a country flag. The check state comes from the selected-contacts list
 * given at construction. That list is held by reference, so changes the caller makes to it show up
 * on the next bind. Avatars go through a cache that belongs to this instance and is emptied by
 * clearBitmapCache.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.bitmap.BitmapCache;

import java.util.List;

public class LocalContactsCursorAdapter extends ResourceCursorAdapter {

    private BitmapCache<Long> bitmapCache = new BitmapCache<Long>();
    private List<Contact> selectedContacts = null;
    private String isoCountry = null;
    private boolean showFlag = false;

    /**
     * flags is passed on to the base CursorAdapter, isoCountry is the fallback region for numbers
     * that carry none, and showFlags decides whether the flag view is looked up at all.
     */
    public LocalContactsCursorAdapter(final Context context, final int layout, final Cursor c, final int flags, final List<Contact> selectedContacts, String isoCountry, boolean showFlags) {
        super(context, layout, c, flags);
        this.selectedContacts = selectedContacts;
        this.isoCountry = isoCountry;
        this.showFlag = showFlags;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        // get contact from current cursor row
        final Contact contact = ContactsSqlStore.readContact(cursor);

        // Find fields to populate in inflated template
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.contact_check_box);
        // The child views are looked up on every bind, so the row layout must contain these ids;
        // R.id.flag is needed only when flags are shown.
        final TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        final TextView contactNumber = (TextView) view.findViewById(R.id.contact_number);
        final AvatarImageView avatar = (AvatarImageView) view.findViewById(R.id.contact_avatar);

        final ImageView flag;
        // The flag is shown when a flag resource is found and hidden otherwise, so a recycled row
        // does not keep a flag from an earlier contact.
        if (showFlag) {
            flag = (ImageView) view.findViewById(R.id.flag);
            final int flagResId = ResourceUtils.getCountryFlagResId(
                    PhoneNumberBoilingUtils.getRegionCode(contact.getSavedNumber(), isoCountry), context);
            if (flagResId != 0) {
                flag.setImageResource(flagResId);
                flag.setVisibility(View.VISIBLE);
            } else {
                flag.setVisibility(View.GONE);
            }
        }

        // Populate fields with extracted properties
        checkBox.setChecked(this.selectedContacts.contains(contact));
        // The box is checked only if the selected list contains this contact when the row is
        // bound; this method does not tie later box changes back to the list.
        contactNumber.setText(contact.getSavedNumber().getFormattedNumber());
        contactName.setText(contact.getName());
        avatar.loadAvatarFromCache(contact.getPhonebookContactId(), contact.getName(), bitmapCache);
    }

    public void clearBitmapCache() {
        this.bitmapCache.evictAll();
    }
}
