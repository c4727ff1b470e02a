/*
 * Binds contact rows from a cursor into list items that show a name, a formatted number, a
 * fixed-line or mobile icon, an avatar, a country flag, an optional call price and a switcher
 * between two children. newView inflates the layout once and tags it with a ViewHolder, which
 * bindView reads back each time the row is reused. bindView builds a Contact from the cursor row
 * and parses its saved number against the profile's active country. That parse drives both the
 * icon and the time zone. A tap on the switcher calls toggleContactTime, which records in
 * contactIdsWithTime the contacts that show child 1, so the choice survives row recycling until
 * clearContactTimes.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.conman.PriceView;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.app.ui.widgets.ContactTimeItem;
import co.prisalor.contacts.store.ContactsSqlStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.bitmap.BitmapCache;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

public class ContactsCursorAdapter extends ResourceCursorAdapter {
    static class ViewHolder {
        TextView contactName;
        TextView contactNumber;
        ImageView phoneType;
        AvatarImageView contactAvatar;
        ImageView flagView;
        View contactTime;
        ViewSwitcher viewSwitcher;
        PriceView callCostView;

        /**
         * ButterKnife fills every field from the row's child views by id; one holder is built per
         * inflated row in newView.
         */
        public ViewHolder(View v) {
            ButterKnife.inject(this, v);
        }
    }

    private int layout;
    private static final String LOG_TAG = ContactsCursorAdapter.class.getSimpleName();
    private String userIsoCountry;
    private final String packageName;
    private final Context context;
    /**
     * Static, so every instance of this adapter shares the same avatar bitmaps.
     */
    private static final BitmapCache<Long> BITMAP_CACHE = new BitmapCache<Long>();
    /**
     * Ids of contacts whose rows show child 1 of the switcher; it belongs to this instance and is
     * read on every bind.
     */
    private final HashSet<Long> contactIdsWithTime = new HashSet<Long>();

    public ContactsCursorAdapter(Context context, final int layout, Cursor cursor, final boolean autoRequery, final String userIsoCountry) {
        super(context, layout, cursor, autoRequery);
        this.context = context;
        this.layout = layout;
        this.userIsoCountry = userIsoCountry;
        this.packageName = context.getPackageName();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layout, parent, false);
        v.setTag(new ViewHolder(v));
        return v;
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        final ViewHolder tag = (ViewHolder) view.getTag();
        tag.contactName.setVisibility(View.GONE);
        // Both views are hidden first because rows are recycled, so a contact without a name or a
        // price does not keep the previous contact's values.
        tag.callCostView.setVisibility(View.GONE);
        final Contact contact = ContactsSqlStore.readContact(cursor);
        if (contact != null) {
            final PhoneNumber pn = contact.getSavedNumber();
            if (contact.getName() == null) {
                tag.contactName.setVisibility(View.GONE);
            } else {
                tag.contactName.setVisibility(View.VISIBLE);
            }
            tag.contactName.setText(contact.getName());
            tag.contactNumber.setText(pn.getFormattedNumber());
            Phonenumber.PhoneNumber phoneNumber = null;
            try {
                // When parsing throws, phoneNumber stays null, and the type check below then falls
                // through to the mobile icon, as it does for every type other than FIXED_LINE.
                phoneNumber = PhoneNumberBoilingUtils.toPhonenumber(pn, ServiceFactory.getZeusService().getProfile().getActiveCountry());
            } catch (NumberParseException e) {
            }
            PhoneNumberUtil.PhoneNumberType phoneType = phoneNumber != null
                    ? PhoneNumberUtil.getInstance().getNumberType(phoneNumber) : null;
            if (phoneType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                tag.phoneType.setImageResource(R.drawable.roster_phone_icon);
            } else {
                tag.phoneType.setImageResource(R.drawable.roster_mobile_icon);
            }
            tag.contactAvatar.loadAvatarFromCache(contact.getPhonebookContactId(), contact.getName(), BITMAP_CACHE);
            // Reset state of viewSwitcher
            tag.viewSwitcher.reset();
            // Set displayed view
            tag.viewSwitcher.setDisplayedChild(contactIdsWithTime.contains(contact.getId()) ? 1 : 0);
            // Set service price
            if (ServiceFactory.getConfigService().isPriceDisplayEnabled(this.userIsoCountry)) {
                final ConManService conManService = ServiceFactory.getConManService();
                final CallFlowType callType = conManService.getCallFlowType(contact.getSavedNumber());
                if (callType != null) {
                    tag.callCostView.setVisibility(View.VISIBLE);
                    ListenableFuture<PriceInfo> priceInfo = conManService.getPrice(contact.getSavedNumber(), callType);
                    String rsoCountryCode = ServiceFactory.getZeusService().getProfile().getPrimaryCountry();
                    tag.callCostView.setPriceFuture(priceInfo, rsoCountryCode);
                }
            }
            // Resolve country flag and time zone
            final String isoCountry = PhoneNumberBoilingUtils.getRegionCode(pn, userIsoCountry);
            final TimeZone zone = UIUtils.getTimeZone(phoneNumber);
            final int flagResId = getFlagResource(isoCountry);
            // The time item gets a flag and a zone only when a zone was resolved; with a null
            // zone, the click listener below leaves the switcher as it is.
            if (zone != null) {
                ContactTimeItem contactTime = (ContactTimeItem) tag.contactTime;
                contactTime.setFlag(flagResId);
                contactTime.setTimeZone(zone);
            }
            // A new listener is set on each bind, so a click acts on this row's current contact
            // and zone rather than those of an earlier contact in a recycled view.
            tag.viewSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleContactTime(zone, tag, contact, v);
                }
            });
            // An id of 0 means no matching drawable, so the image is cleared rather than left over
            // from an earlier contact.
            if (flagResId != 0) {
                tag.flagView.setImageResource(flagResId);
            } else {
                tag.flagView.setImageDrawable(null);
            }
        }
    }

    /**
     * showNext flips between the switcher's two children, 0 to 1 and 1 back to 0; the set is then
     * updated from the child that is actually displayed.
     */
    final void toggleContactTime(TimeZone zone, ViewHolder tag, Contact contact, View v) {
        if (zone != null) {
            tag.viewSwitcher.showNext();
            if (tag.viewSwitcher.getDisplayedChild() == 1) {
                contactIdsWithTime.add(contact.getId());
            } else {
                contactIdsWithTime.remove(contact.getId());
            }
        }
    }

    @DrawableRes
    private int getFlagResource(String isoCountry) {
        // Builds a drawable name from the lower-cased region code, so "DE" becomes "iso_de".
        // getIdentifier yields 0 when no such drawable exists, and a null code also returns 0.
        int flagResId = 0;
        if (isoCountry != null) {
            flagResId = context.getResources().getIdentifier("iso_" + isoCountry.toLowerCase(Locale.ROOT), "drawable", packageName);
        }
        return flagResId;
    }

    /**
     * Forgets all toggles, so every row shows child 0 again from its next bind.
     */
    public void clearContactTimes() {
        this.contactIdsWithTime.clear();
    }

    @Override
    public Object getItem(int position) {
        // Returns a Contact read from the cursor that the base class has moved to this position,
        // instead of the raw Cursor.
        return ContactsSqlStore.readContact((Cursor) super.getItem(position));
    }

    /**
     * Affects only later binds, both for the price check and as the fallback region for the flag
     * lookup.
     */
    public void setUserIsoCountry(String userIsoCountry) {
        this.userIsoCountry = userIsoCountry;
    }
}
