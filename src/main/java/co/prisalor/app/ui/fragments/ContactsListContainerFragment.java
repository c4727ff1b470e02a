/*
 * Builds the contacts screen: a swipeable pager with favourites, contacts and call log tabs, and a
 * banner area that shows at most one banner. Tabs and banners are built from the current country
 * ISO code when the view is created, and rebuilt on resume only if that code has changed. The
 * contacts tab title depends on the country's settings, roaming mode and domestic calling.
 * Banners share one refresh callback, which reposts to the UI thread and reselects the first
 * banner that wants to show. On resume, a pending auto-recharge message is shown once as a dialog.
 */
package co.prisalor.app.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.ui.activities.AutoRechargeSelectionActivity;
import co.prisalor.app.ui.activities.SearchActivity;
import co.prisalor.app.ui.adapters.ContactsListFragmentPagerAdapter;
import co.prisalor.app.ui.models.Banner;
import co.prisalor.app.ui.models.FreeCallBanner;
import co.prisalor.app.ui.models.LowBalanceBanner;
import co.prisalor.app.ui.models.USFreeCallBanner;
import co.prisalor.app.ui.models.WarningMessageBanner;
import co.prisalor.app.utils.FilteredCursor;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class ContactsListContainerFragment extends Fragment {
	private static final String LOG_TAG = ContactsListContainerFragment.class.getSimpleName();
	/**
	 * These are positions in the pager adapter, so they must match the order of the addFragment
	 * calls in setupFragments.
	 */
	private static final int FAVORITE_CONTACTS_FRAGMENT_ID = 0;
	private static final int ALL_CONTACTS_FRAGMENT_ID = 1;

	private View rootView;
	private ViewPager viewPager;
	private FrameLayout bannerContainer;
	private PagerSlidingTabStrip tabStrip;
	/**
	 * Holds the ISO code the tabs were last built for; onResume compares against it to decide
	 * whether to rebuild.
	 */
	private String currentIso;
	/**
	 * List order is display priority, because showActiveBanner stops at the first banner whose
	 * shouldShow is true.
	 */
	private final List<Banner> banners = new ArrayList<Banner>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.contacts_list_container_fragment, container, false);

		// When the activity is finishing, the view is returned without its pager, tab strip or
		// banners being set up.
		if (getActivity().isFinishing()) return rootView;
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		bannerContainer = (FrameLayout) rootView.findViewById(R.id.banner_container);
		tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabstrip);
		setupTabs();

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
			actionBar.setTitle(R.string.contacts_tab_title);
			actionBar.setLogo(R.drawable.logo_with_space);
		}
		// Banner conditions may change while the fragment is stopped, so the visible banner is
		// reselected on every start.
		showActiveBanner();
	}

	@Override
	public void onResume() {
		super.onResume();
		String newIsoCountryCode = ServiceFactory.getZeusService().getProfile().getActiveCountry();
		// Do not setup tabs again if the ISO is the same.
		if (!newIsoCountryCode.equals(currentIso)) {
			setupTabs();
		}

		// The title is recomputed on every resume, even when the tabs are kept, because roaming
		// state can change without a country change.
		boolean showEntireContacts = ServiceFactory.getConfigService().isEnabledFor(newIsoCountryCode);
		ContactsListFragmentPagerAdapter adapter =
				(ContactsListFragmentPagerAdapter) viewPager.getAdapter();
		adapter.setTitleAt(ALL_CONTACTS_FRAGMENT_ID, getContactsTabTitle(showEntireContacts));
		// The strip caches titles, so it must be told to redraw after setTitleAt.
		tabStrip.notifyDataSetChanged();

		showAutoRechargeDialog();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action_bar_contacts_list, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search_view:
			openSearch();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching the callbacks stops banners from refreshing a container that belongs to a
		// destroyed view. Clearing the list lets the next onCreateView start from an empty banner
		// list.
		clearBanners();
	}

	private void clearBanners() {
		for (Banner banner :
				banners) {
			banner.clearRefreshCallback();
		}
		banners.clear();
	}

	private void setupTabs() {
		tabStrip.setTextColorResource(R.color.theme_color);
		// This is stored before setupFragments runs, because the cursor filtering there reads
		// currentIso.
		currentIso = ServiceFactory.getZeusService().getProfile().getActiveCountry();
		setupFragments(ServiceFactory.getConfigService().isEnabledFor(currentIso));
		setupBanners();
		tabStrip.setTextColorResource(R.color.white);
		tabStrip.setBackgroundResource(R.color.theme_color);
	}

	private void setupFragments(boolean showEntireContacts) {
		WiccaLogger.debug(LOG_TAG, "Setting up contacts fragments");
		ContactsListFragment favouriteContactsFragment = new FavouriteContactsListFragment();
		Fragment callLogFragment = new CallLogFragment();
		ContactsListFragment allContactsFragment = new AllContactsListFragment();
		ContactsListFragmentPagerAdapter pagerAdapter =
				new ContactsListFragmentPagerAdapter(getChildFragmentManager());
		pagerAdapter.addFragment(favouriteContactsFragment, getString(R.string.favorites));
		pagerAdapter.addFragment(allContactsFragment, getContactsTabTitle(showEntireContacts));
		pagerAdapter.addFragment((ContactsListFragment) callLogFragment, getString(R.string.recents));
		viewPager.setAdapter(pagerAdapter);
		// A limit of 2 keeps both pages alive while the user swipes between them.
		viewPager.setOffscreenPageLimit(2);

		// Any exception while fetching the contacts cursor or wrapping it is swallowed, so the tab
		// setup still finishes.
		try {
			Cursor cursor =  ModuleFactory.getPhonebookClient().getContactsCursor().get();
			try {
				Cursor filtered = filterCursor(cursor, currentIso);
			} finally {
				cursor.close();
			}
		} catch (Exception ignored) {
		}

		// The screen opens on the contacts tab rather than on favourites.
		viewPager.setCurrentItem(ALL_CONTACTS_FRAGMENT_ID);
		tabStrip.setViewPager(viewPager);
	}

	/**
	 * Wraps the cursor so that only some numbers pass, with the settings read once at the point of
	 * wrapping. Domestic numbers pass only when the country shows its entire contacts and domestic
	 * calling is enabled, or when the device is roaming.
	 */
	protected Cursor filterCursor(Cursor cursorToFilter, final String isoCountry) {
		boolean showEntireContacts = ServiceFactory.getConfigService().isEnabledFor(isoCountry);
		boolean domesticCallingEnabled = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(isoCountry);
		final boolean showDomestic = showEntireContacts && domesticCallingEnabled;
		final boolean roamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
		return new FilteredCursor(cursorToFilter) {
			@Override
			protected boolean accept(PhoneNumber phoneNumber) {
				// The region is resolved with isoCountry as the default region. For example, with
				// isoCountry "IN", a number resolving to "US" is international and always
				// included. A number resolving to "IN" is dropped unless showDomestic or
				// roamingMode is true.
				final String region = PhoneNumberBoilingUtils.getRegionCode(phoneNumber, isoCountry);
				final boolean internationalNumber = !region.equals(isoCountry);
				return internationalNumber || showDomestic || roamingMode;
			}
		};
	}

	private void setupBanners() {
		final FragmentActivity parentActivity = getActivity();
		// The callback captures the activity at setup time, and banners may invoke it from any
		// thread.
		final Banner.RefreshCallback refreshCallback = new Banner.RefreshCallback() {
			@Override
			public void onRefresh() {
				postRefreshBanners(parentActivity);
			}
		};

		clearBanners();
		JsonKVStore fragmentKVStore = KVStoreManager.getContactsListStore();
		banners.add(new WarningMessageBanner(bannerContainer, refreshCallback, parentActivity));
		banners.add(new FreeCallBanner(bannerContainer, fragmentKVStore, refreshCallback, parentActivity));
		banners.add(new LowBalanceBanner(bannerContainer, fragmentKVStore, refreshCallback, parentActivity));
		banners.add(new USFreeCallBanner(bannerContainer, fragmentKVStore, refreshCallback, parentActivity));
	}

	private void postRefreshBanners(FragmentActivity activity) {
		// Refresh calls are posted to the UI thread, because refreshBanners changes views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshBanners();
			}
		});
	}

	final void refreshBanners() {
		WiccaLogger.debug(LOG_TAG, "Refreshing banners");
		rootView.requestFocus();
		showActiveBanner();
	}

	private void showActiveBanner() {
		// Only display one banner at a time. So first remove any banner already present.
		bannerContainer.removeAllViews();
		for (Banner banner : banners) {
			if (banner.shouldShow()) {
				bannerContainer.addView(banner.getBannerRootView());
				banner.show();
				break;
			}
		}
	}

	private void showAutoRechargeDialog() {
		KuberService kubeServ = ServiceFactory.getKuberService();
		String msg = kubeServ.getAutoTopUpChangeMessage();
		// A null message means no change is pending, so no dialog is shown.
		if (msg != null) {
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.change_auto_recharge_amount)
					.setMessage(msg)
					.setPositiveButton(R.string.change_amount, this::onAutoRechargeClick)
					.setNegativeButton(android.R.string.cancel, ContactsListContainerFragment::dismissDialog)
					.show();
			// The message is cleared as soon as the dialog is shown, so later resumes do not show
			// it again.
			kubeServ.clearAutoTopUpChangeMessage();
			// Dialog buttons are available only after show(), so the colour is applied afterwards.
			UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
		}
	}

	/**
	 * This matches DialogInterface.OnClickListener, so it can be passed as a method reference. It
	 * closes the dialog before opening the auto-recharge selection screen.
	 */
	final void onAutoRechargeClick(DialogInterface dialogInterface, int position) {
		dialogInterface.dismiss();
		startActivity(new Intent(getActivity(), AutoRechargeSelectionActivity.class));
	}

	static void dismissDialog(DialogInterface dialogInterface, int position) {
		dialogInterface.dismiss();
	}

	private void openSearch() {
		startActivity(new Intent(getActivity(), SearchActivity.class));
	}

	private String getContactsTabTitle(boolean showEntireContacts) {
		String isoCountryCode = ServiceFactory.getZeusService().getProfile().getActiveCountry();
		boolean domesticCallingEnabled = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(isoCountryCode);
		boolean roamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
		// The title is "international" when neither showEntireContacts nor roaming holds, or when
		// domestic calling is disabled for the country. For example, showEntireContacts true,
		// roaming false and domestic calling enabled give false || false, so the "all contacts"
		// title is used. Disabling domestic calling yields "international" whatever the other two
		// values are.
		return !(showEntireContacts || roamingMode) || !domesticCallingEnabled ? getString(R.string.international_contacts_text) :
				getString(R.string.all_contacts_text);
	}
}
