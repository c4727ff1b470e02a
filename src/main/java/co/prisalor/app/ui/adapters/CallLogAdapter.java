/*
 * Fills call log rows from CallListItem entries. Each row shows a name or number, an avatar, a
 * country flag, a relative time, a direction icon for incoming or outgoing calls, a missed-call
 * count and, where pricing is enabled for the country, a price. getView reuses rows through a
 * ViewHolder kept as the view's tag, so each binding resets the parts an earlier item may have
 * changed. A ViewSwitcher in each row can be toggled to the contact's local time when a time zone
 * is known; the toggled numbers are kept in a set that clearContactTimes empties. Tapping the info
 * icon opens the call summary for the row's first contact.
 */
package co.prisalor.app.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.conman.PriceView;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.CallSummaryActivity;
import co.prisalor.app.ui.models.CallListItem;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.app.ui.widgets.ContactTimeItem;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TimeUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.bitmap.BitmapCache;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashSet;
import java.util.TimeZone;

public class CallLogAdapter extends ArrayAdapter<CallListItem>
{
	private static final String LOG_TAG = CallLogAdapter.class.getSimpleName();
	/**
	 * Static, so it is shared by all adapter instances; avatars are keyed by phone book contact
	 * id.
	 */
	private static final BitmapCache<Long> BITMAP_CACHE = new BitmapCache<>();

	public CallLogAdapter(final Context context, final String isoCountry)
	{
		// getView inflates its own rows, so no layout is passed here.
		super(context, 0);
		this.isoCountry = isoCountry;
	}

	/**
	 * Region code used to parse saved numbers for the time zone lookup and to decide whether
	 * prices are shown.
	 */
	private String isoCountry;

	/**
	 * Keyed by phone number string; it holds the rows that show local time, so a recycled row
	 * restores its switcher state.
	 */
	private final HashSet<String> numbersWithTime = new HashSet<>();

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		// Only freshly inflated rows get a holder and have the info icon and time made visible;
		// recycled rows keep the tag that is set here.
		if(convertView == null)
		{
			convertView = LayoutInflater.from(getContext())
				.inflate(R.layout.call_log_item, parent, false);
			final ViewHolder holder = new ViewHolder(convertView);
			holder.infoIcon.setVisibility(View.VISIBLE);
			holder.time.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		}

		final ViewHolder viewHolder = (ViewHolder)convertView.getTag();

		viewHolder.flagView.setVisibility(View.GONE);
		viewHolder.contactName.setTextAppearance(getContext(), R.style.contact_item_name);
		viewHolder.missedCallCount.setVisibility(View.GONE);

		final CallListItem callItem = getItem(position);
		// More than one contact marks a conference call, which gets a summary name, the conference
		// avatar and no switcher toggle.
		boolean isConferenceCall = callItem.getCall().getContacts().size() > 1;
		viewHolder.viewSwitcher.reset();

		if(isConferenceCall)
		{
			viewHolder.contactName.setText(callItem.getCall().getSummary(18));
			viewHolder.contactAvatar.setAvatar(R.drawable.conf_call_avatar);
			viewHolder.flagView.setVisibility(View.GONE);
			viewHolder.viewSwitcher.setDisplayedChild(0);
			// Clearing the listener keeps a recycled row from toggling with a listener bound to an
			// earlier contact.
			viewHolder.viewSwitcher.setOnClickListener(null);
		}
		else
		{
			final Contact c = callItem.getCall().getContacts().get(0);
			if(c != null)
			{

				final PhoneNumber rn = c.getSavedNumber();
				if(TextUtils.isEmpty(c.getName()))
				{
					viewHolder.contactName.setText(rn.getFormattedNumber());
				}
				else
				{
					viewHolder.contactName.setText(c.getName());
				}

				// pn stays null when parsing fails, and that null is then passed to
				// UIUtils.getTimeZone.
				Phonenumber.PhoneNumber pn = null;
				try
				{
					pn = PhoneNumberBoilingUtils.toPhonenumber(rn, isoCountry);
				}
				catch(final NumberParseException e)
				{
				}

				viewHolder.contactAvatar.loadAvatarFromCache(c.getPhonebookContactId(), c.getName(), BITMAP_CACHE);

				viewHolder.viewSwitcher.reset();
				// toggleTimeView adds a number to the set when child 1 is shown, so a rebound row
				// shows child 1 only for numbers toggled that way, and child 0 otherwise.
				viewHolder.viewSwitcher
					.setDisplayedChild(numbersWithTime.contains(rn.getFormattedNumber()) ? 1 : 0);

				// Parsed with an empty region, so the region used for the flag comes from the number
				// itself.
				final String countryPlusIso = PhoneNumberBoilingUtils.getRegionCodeForNumber(rn, "");

				final TimeZone timeZone = UIUtils.getTimeZone(pn);
				int flagId = ResourceUtils.getCountryFlagResId(countryPlusIso, getContext());

				// Without a time zone the contact time view is not updated, and toggleTimeView
				// ignores taps on the switcher.
				if(timeZone != null)
				{
					final ContactTimeItem contactTimeItem = (ContactTimeItem)viewHolder.contactTime;

					contactTimeItem.setFlag(flagId);
					contactTimeItem.setTimeZone(timeZone);
				}

				viewHolder.viewSwitcher
					.setOnClickListener((final View view) -> toggleTimeView(timeZone, viewHolder, c,
						view));
				viewHolder.flagView.setVisibility(View.VISIBLE);

				// An id of 0 is not shown; the image is cleared instead so a recycled row does not
				// keep an earlier country's flag.
				if(flagId != 0)
				{
					viewHolder.flagView.setImageResource(flagId);
				}
				else
				{
					viewHolder.flagView.setImageDrawable(null);
				}
			}
		}

		String relativeTime = TimeUtils.formatRelativeDate(getContext(), callItem.getCall().getTime());
		viewHolder.time.setText(relativeTime);

		if(hasCallDirection(callItem))
		{
			viewHolder.callFlowImage.setVisibility(View.VISIBLE);
			viewHolder.callFlowImage.setImageResource(getCallFlowIcon(callItem));
		}
		else
		{
			viewHolder.callFlowImage.setVisibility(View.GONE);
		}

		if(CallFlowType.MISSED.equals(callItem.getCall().getCallFlowType()))
		{
			String missedText = "";
			// Text shown after the name: nothing for one missed call, the exact count up to 9 (a
			// count of 4 gives " (4)"), and " (9+)" for 10 or more.
			if(callItem.getCount() == 1)
			{
				missedText = "";
			}
			else if(callItem.getCount() <= 9)
			{
				missedText += " (" + callItem.getCount() + ")";
			}
			else
			{
				missedText = " (9+)";
			}

			viewHolder.contactName.setTextAppearance(getContext(), R.style.contact_item_name_missed_call);

			// Overrides the name set earlier: the first contact's formatted number when it has no
			// name, otherwise the call summary.
			final Contact contact = callItem.getCall().getContacts().get(0);
			if(TextUtils.isEmpty(contact.getName()))
			{
				viewHolder.contactName.setText(contact.getSavedNumber().getFormattedNumber());
			}
			else
			{
				viewHolder.contactName.setText(callItem.getCall().getSummary(18));
			}

			viewHolder.missedCallCount.setVisibility(View.VISIBLE);
			viewHolder.missedCallCount.setTextAppearance(getContext(), R.style.contact_item_name_missed_call);
			viewHolder.missedCallCount.setText(missedText);
		}
		else
		{
			viewHolder.contactName.setTextAppearance(getContext(), R.style.contact_item_name);
		}

		viewHolder.callCostView.setVisibility(View.GONE);

		// Switch on the cost view if pricing is enabled for this country
		if(ServiceFactory.getConfigService().isPriceDisplayEnabled(isoCountry))
		{
			// The price lookup uses the first contact's saved number; if ConManService returns a
			// null flow type, the cost view stays hidden.
			final PhoneNumber rn = callItem.getCall().getContacts().get(0).getSavedNumber();
			final ConManService conManService = ServiceFactory.getConManService();
			final CallFlowType callFlowType = conManService.getCallFlowType(rn);
			if(callFlowType != null)
			{
				final ListenableFuture<PriceInfo> priceInfoFuture = conManService
					.getPrice(rn, callFlowType);
				// The cost view is hidden above on every binding and shown again only here.
				viewHolder.callCostView.setVisibility(View.VISIBLE);

				// The profile's primary country is passed as the currency argument of the price
				// view.
				final String postPaidCurrencySymbol = ServiceFactory.getZeusService().getProfile().getPrimaryCountry();
				viewHolder.callCostView.setPriceFuture(priceInfoFuture, postPaidCurrencySymbol);
			}
		}

		// The contact is stored in the tag so that the static onInfoClick handler can read it
		// back.
		viewHolder.infoIcon.setTag(callItem.getCall().getContacts().get(0));
		viewHolder.infoIcon.setOnClickListener((final View view) -> onInfoClick(view));
		return convertView;
	}

	/**
	 * Toggles the time view only if we have a time.
	 */
	final void toggleTimeView(final TimeZone timeZone, final ViewHolder viewHolder, Contact c, View v)
	{
		// showNext flips to the other child, and the child now shown decides whether the number is
		// added to or removed from numbersWithTime, which getView reads when it rebinds the row.
		if(timeZone != null)
		{
			viewHolder.viewSwitcher.showNext();
			if(viewHolder.viewSwitcher.getDisplayedChild() == 1)
			{
				numbersWithTime.add(c.getSavedNumber().getFormattedNumber());
			}
			else
			{
				numbersWithTime.remove(c.getSavedNumber().getFormattedNumber());
			}
		}
	}

	/**
	 * Opens the call summary of the row's contact: a saved one by its id, an unsaved one (id -1,
	 * also once the stored log is read back) by its number.
	 */
	static private void onInfoClick(final View v)
	{
		final Contact contact = (Contact)v.getTag();
		final Intent intent = new Intent(v.getContext(), CallSummaryActivity.class);
		if(contact.getId() == -1)
		{
			intent.putExtra(CallSummaryActivity.NUMBER, contact.getSavedNumber().getFormattedNumber());
		}
		else
		{
			intent.putExtra(CallSummaryActivity.CONTACT_ID, contact.getId());
		}
		v.getContext().startActivity(intent);
	}

	/**
	 * Any flow type other than OUTGOING gets the incoming icon; getView calls this only after
	 * hasCallDirection has matched INCOMING or OUTGOING.
	 */
	private int getCallFlowIcon(final CallListItem callItem)
	{
		int callFlowIconResId = R.drawable.incoming;
		if(CallFlowType.OUTGOING.equals(callItem.getCall().getCallFlowType()))
		{
			callFlowIconResId = R.drawable.outgoing;
		}
		return callFlowIconResId;

	}

	private boolean hasCallDirection(final CallListItem callItem)
	{
		return CallFlowType.OUTGOING.equals(callItem.getCall().getCallFlowType())
			|| CallFlowType.INCOMING.equals(callItem.getCall().getCallFlowType());
	}

	static class ViewHolder
	{
		TextView contactName;
		TextView missedCallCount;
		AvatarImageView contactAvatar;
		ImageView flagView;
		TextView time;
		View infoIcon;
		View contactTime;
		ImageView callFlowImage;
		ViewSwitcher viewSwitcher;
		PriceView callCostView;

		public ViewHolder(final View view)
		{
			ButterKnife.inject(this, view);
		}
	}

	/**
	 * Empties the set so that each row shows child 0 of its switcher on its next binding.
	 */
	public void clearContactTimes()
	{
		numbersWithTime.clear();
	}
}
