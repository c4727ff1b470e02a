/*
 * Renders contact rows: name and number, a line-or-mobile icon, the avatar, a country flag, a
 * local-time item and the call price. The price is fetched as a future and handed to two price
 * views. Rows are recycled through a tagged holder, so every field that can differ between
 * contacts is set again on each bind. Each row's toggle between its two switcher children is
 * remembered per phonebook contact id in adapter state, so it survives scrolling. In recents mode
 * the info button opens a call summary for the contact.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.app.RecentContactsService;
import co.prisalor.app.conman.EffectivePriceView;
import co.prisalor.app.conman.OriginalPriceView;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.CallSummaryActivity;
import co.prisalor.app.ui.widgets.ContactTimeItem;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.bitmap.BitmapCache;
import co.prisalor.utils.bitmap.BitmapUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ContactsListAdapter extends ArrayAdapter<Contact> {
    private static final String LOG_TAG = ContactsListAdapter.class.getSimpleName();

    /**
     * Static, so it is shared by all adapter instances and keyed by the contact id as a string;
     * clearCache empties it for all of them.
     */
    private static final BitmapCache<String> BITMAP_CACHE = new BitmapCache<String>();
    /**
     * Upper-cased once. It is the default region when parsing numbers for the flag and is passed
     * to both price views. A null argument fails in the constructor.
     */
    private final String _userIsoCountry;
    private final String _packageName = getContext().getPackageName();
    /**
     * Read when a row is inflated to show the info button, and on each bind to attach its click
     * handler. Set it before rows are created.
     */
    private boolean _isRecents;

    /**
     * Phonebook contact ids whose switcher shows child 1. The state lives here because recycled
     * views cannot hold it per contact.
     */
    private final HashSet<Long> _contactIdsWithTime = new HashSet<Long>();


    public ContactsListAdapter(Context context, int resource, List<Contact> allContacts, String userIsoCountry) {
        super(context, resource, allContacts);
        _userIsoCountry = userIsoCountry.toUpperCase();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // A recycled view with this id belongs to a different row layout and has no holder, so a
        // contact row is inflated instead.
        if (view == null || view.getId() == R.id.all_contacts_text_view) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.contact_item, parent, false);
            ViewHolder tempViewHolder = new ViewHolder(view);
            if (_isRecents) {
                tempViewHolder.infoIcon.setVisibility(View.VISIBLE);
            }

            view.setTag(tempViewHolder);
        }
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        final Contact contact = getItem(position);

        // A null item returns the recycled view unchanged, with whatever content it last held.
        if (contact != null) {
            final PhoneNumber savedNumber = contact.getSavedNumber();

            if (contact.getName() == null) {
                viewHolder.contactName.setVisibility(View.GONE);
            } else {
                viewHolder.contactName.setVisibility(View.VISIBLE);
            }

            viewHolder.contactName.setText(contact.getName());
            viewHolder.contactNumber.setText(savedNumber.getFullNumber());
            Phonenumber.PhoneNumber number = null;

            try {
                // Parses with the profile's active country. On failure the number stays null: the
                // type becomes UNKNOWN, which gets the mobile icon, and the time zone is looked up
                // with null.
                final String isoCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
                number = PhoneNumberBoilingUtils.toPhonenumber(savedNumber, isoCountry);
            } catch (NumberParseException ignored) {
                // number stays null when it can't be parsed
            }
            final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

            final PhoneNumberUtil.PhoneNumberType phoneNumberType = number != null
                    ? phoneNumberUtil.getNumberType(number) : PhoneNumberUtil.PhoneNumberType.UNKNOWN;

            // Only FIXED_LINE gets the landline icon; every other type, UNKNOWN included, shows
            // the mobile icon.
            if (phoneNumberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                viewHolder.phoneType.setImageResource(R.drawable.roster_phone_icon);
            } else {
                viewHolder.phoneType.setImageResource(R.drawable.roster_mobile_icon);
            }

            showAvatar(viewHolder, contact);

            // Resets the switcher and then shows this contact's saved child, so a recycled row
            // does not keep the previous contact's choice.
            viewHolder.viewSwitcher.reset();
            viewHolder.viewSwitcher
                    .setDisplayedChild(_contactIdsWithTime.contains(contact.getPhonebookContactId()) ? 1 : 0);

            // The flag region comes from a separate parse that uses the user's country as its
            // default, not the profile's active country used above.
            final String regionCode = getCountryFromPhone(savedNumber);
            final TimeZone timezone = UIUtils.getTimeZone(number);

            final int flagResourceId = getFlagResourceId(regionCode);

            // With no time zone the time item is left as it was. The click handler below then does
            // nothing, so the row cannot switch to it.
            if (timezone != null) {
                final ContactTimeItem contactTime = (ContactTimeItem) viewHolder.contactTime;
                contactTime.setFlag(flagResourceId);
                contactTime.setTimeZone(timezone);
            }

            // Each tap flips to the other child and records or removes the contact id, keeping the
            // saved set in line with what is shown.
            viewHolder.viewSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (timezone != null) {
                        viewHolder.viewSwitcher.showNext();
                        if (viewHolder.viewSwitcher.getDisplayedChild() == 1) {
                            _contactIdsWithTime.add(contact.getPhonebookContactId());
                        } else {
                            _contactIdsWithTime.remove(contact.getPhonebookContactId());
                        }
                    }
                }
            });


            // One future feeds both views, so a single price lookup serves the effective and
            // original price displays.
            final ListenableFuture<PriceInfo> priceFuture = ServiceFactory.getConManService().getPrice(contact.getSavedNumber(), ServiceFactory.getConManService().getCallFlowType(contact.getSavedNumber()));
            viewHolder.costView.setPrice(priceFuture, _userIsoCountry);
            viewHolder.originalCostView.setPriceView(priceFuture, _userIsoCountry);

            // A resource id of 0 means no region or no matching drawable, so the image is cleared
            // rather than left from a reused row.
            if (flagResourceId != 0) {
                viewHolder.flagView.setImageResource(flagResourceId);
            } else {
                viewHolder.flagView.setImageDrawable(null);
            }

            if (_isRecents) {
                viewHolder.infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String sharedPrefName = "co.prisalor.app.ui.activities.ContactsListActivity";
                        final SharedPreferences sharedPreferences = getContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
                        // Records in this preference file that the call info screen has been
                        // opened.
                        sharedPreferences.edit().putBoolean("CALL_INFO_VISITED", true).apply();
                        final Intent intent = new Intent(getContext(), CallSummaryActivity.class);
                        // Unsaved contacts are identified by their full number, all others by
                        // their contact id.
                        if (contact instanceof RecentContactsService.UnsavedContact) {
                            intent.putExtra("number", contact.getSavedNumber().getFullNumber());
                        } else {
                            intent.putExtra("contact_id", contact.getId());
                        }

                        getContext().startActivity(intent);
                    }
                });
            }
        }
        return view;
    }

    private int getFlagResourceId(String regionCode) {
        // For example, region "GB" looks up drawable "iso_gb". getIdentifier returns 0 when no
        // such drawable exists.
        return regionCode != null ? getContext().getResources().getIdentifier("iso_" + regionCode.toLowerCase(Locale.ROOT), "drawable", _packageName) : 0;
    }

    private void showAvatar(ViewHolder viewHolder, Contact contact) {
        // getUnchecked waits on the calling thread until the avatar future completes, and rethrows
        // its failure unchecked.
        final byte[] avatar = Futures.getUnchecked(ModuleFactory.getPhonebookClient().getAvatar(contact.getPhonebookContactId()));
        if (avatar != null) {
            BitmapUtils.loadBitmap(getContext(), avatar, viewHolder.contactAvatar, BITMAP_CACHE, String.valueOf(contact.getId()));
        } else {
            viewHolder.contactAvatar.setImageResource(R.drawable.default_avatar);
        }
    }

    public void clearCache() {
        BITMAP_CACHE.evictAll();
    }

    public void setRecents(boolean isRecent) {
        _isRecents = isRecent;
    }

    static class ViewHolder {
        @InjectView(R.id.contact_name)
        TextView contactName;
        @InjectView(R.id.contact_number)
        TextView contactNumber;
        @InjectView(R.id.phone_type)
        ImageView phoneType;
        @InjectView(R.id.contact_avatar)
        ImageView contactAvatar;
        @InjectView(R.id.cost)
        EffectivePriceView costView;
        @InjectView(R.id.originalCost)
        OriginalPriceView originalCostView;
        @InjectView(R.id.flag)
        ImageView flagView;
        @InjectView(R.id.info_button)
        View infoIcon;
        @InjectView(R.id.contactTime)
        View contactTime;
        @InjectView(R.id.viewSwitcher)
        ViewSwitcher viewSwitcher;


        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * A parse failure is logged and yields null, which getFlagResourceId maps to 0 (no flag).
     */
    private String getCountryFromPhone(PhoneNumber savedNumber) {
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        final Phonenumber.PhoneNumber number;
        try {
            number = phoneNumberUtil.parse(savedNumber.getFullNumber(), _userIsoCountry);
        } catch (NumberParseException e) {
            WiccaLogger.logE(LOG_TAG, "Failed to parse country from phone number \n" + e.getMessage());
            return null;
        }
        return phoneNumberUtil.getRegionCodeForNumber(number);
    }

    /**
     * Forgets every per-contact toggle, so rows bound afterwards show child 0 again.
     */
    public void resetGlobalState() {
        _contactIdsWithTime.clear();
    }
}
