/*
 * Hosts the home screen's five tabs and puts one new fragment into main_content for whichever tab
 * is selected. An incoming intent picks that tab and may carry a pushed text. onCreateActivity
 * adds the tabs unselected and attaches this activity as their listener before openIntent selects
 * one, so that first selection runs onTabSelected and shows the first fragment. showDuePrompt then
 * runs once per creation and shows at most one prompt, trying in turn the update dialog, the
 * roaming warning, the domestic-calling dialog, a one-time screen and last the rating dialog.
 */
package co.prisalor.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.dialogs.DomesticCallingNotSupportedDialog;
import co.prisalor.app.ui.dialogs.RoamingDialog;
import co.prisalor.app.ui.dialogs.UpdateAvailableDialog;
import co.prisalor.app.ui.fragments.BalanceDisplayFragment;
import co.prisalor.app.ui.fragments.ContactsListContainerFragment;
import co.prisalor.app.ui.fragments.DialerFragment;
import co.prisalor.app.ui.fragments.OthersFragment;
import co.prisalor.app.ui.fragments.PromotionsFragment;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.push.MessageHandler;

/**
 * The home screen: a tab each for the dialer, contacts, offers, the account and the settings, one
 * fragment shown at a time (each sets the action bar when it resumes). ringo://screen/offers and
 * ringo://screen/others open their tabs, and a pushed text comes in MessageHandler.NOTIFICATION_TEXT.
 * Once the tabs are up, the first prompt that its service says is due is shown, the one-time
 * interstitials and tours among them.
 */
public class MainActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * The index of a title is its tab position, which createTabFragment maps to a fragment and
     * OFFERS_TAB and OTHERS_TAB point at, so reordering titles means changing all three together.
     */
    private static final int[] TAB_TITLES = {R.string.dialer_tab_title, R.string.contacts_tab_title,
            R.string.offers_tab_title, R.string.your_account, R.string.more};

    /**
     * Positions in TAB_TITLES that the offers and others deep links jump to.
     */
    private static final int OFFERS_TAB = 2;
    private static final int OTHERS_TAB = 4;

    private TabLayout tabs;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabs = (TabLayout) findViewById(R.id.main_tabs);
        for (int title : TAB_TITLES) {
            // Passing false leaves every tab unselected, so no fragment is built before the
            // listener is attached.
            tabs.addTab(tabs.newTab().setText(title), false);
        }
        // Attached before openIntent so the select call there reaches onTabSelected and fills
        // main_content.
        tabs.addOnTabSelectedListener(this);

        openIntent(getIntent());
        // Called only here, so a new intent delivered to a running screen never brings the prompts
        // back.
        showDuePrompt();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent rather than the one that created the
        // activity.
        setIntent(intent);
        // Only a screen that got past BaseActivity's startup checks has its tabs.
        if (tabs != null) {
            openIntent(intent);
        }
    }

    private void openIntent(Intent intent) {
        Uri uri = intent.getData();
        String screen = uri == null ? null : uri.getLastPathSegment();
        WiccaLogger.debug(LOG_TAG, "Opening screen: " + screen);

        // Any other screen keeps the selected tab; on first creation nothing is selected,
        // getSelectedTabPosition gives -1 and max turns it into 0, the dialer.
        int position = "offers".equals(screen) ? OFFERS_TAB
                : "others".equals(screen) ? OTHERS_TAB
                : Math.max(tabs.getSelectedTabPosition(), 0);
        // Selecting the tab that is already selected goes to onTabReselected, which does nothing,
        // so the current fragment is kept.
        tabs.getTabAt(position).select();

        // Shown for every delivered intent that carries the extra, even one that leaves the tab
        // unchanged.
        String text = intent.getStringExtra(MessageHandler.NOTIFICATION_TEXT);
        if (text != null) {
            new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.ok, null).show();
        }
    }

    private void showDuePrompt() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        UpdateService updateService = ServiceFactory.getUpdateService();
        Class<? extends Activity> oneTimeScreen = getDueOneTimeScreen();

        // The shown time is stored so hasShownDialogRecently can hold the dialog back on later
        // launches.
        if (updateService.isUpdateToBeApplied() && !updateService.hasShownDialogRecently()) {
            new UpdateAvailableDialog().show(fragmentManager, LOG_TAG);
            updateService.setDialogShownTime(System.currentTimeMillis());
        } else if (ServiceFactory.getRoamingWarnService().isRoamingWarningDue()) {
            RoamingDialog roamingDialog = new RoamingDialog();
            roamingDialog.setRootView(findViewById(R.id.main_content));
            roamingDialog.show(fragmentManager, LOG_TAG);
        } else if (KVStoreManager.getDefaultStore().getBoolean("show_domestic_not_supported_dialog")) {
            new DomesticCallingNotSupportedDialog().show(fragmentManager, LOG_TAG);
        } else if (oneTimeScreen != null) {
            startActivity(new Intent(this, oneTimeScreen));
        } else {
            ServiceFactory.getRatingService().showRateUsDialogIfNeeded(fragmentManager);
        }
    }

    /** The first one-time screen not shown yet; each screen writes the flag read here when it is dismissed. */
    private static Class<? extends Activity> getDueOneTimeScreen() {
        UserPreferenceService preferences = ServiceFactory.getUserPreferenceService();
        RoamingWarnService roamingWarnService = ServiceFactory.getRoamingWarnService();
        KeyValueStore store = KVStoreManager.getDefaultStore();

        // The checks run in this order, so only the first due screen starts per creation and the
        // rest wait for later ones; the favorites tour depends on nothing but its flag and comes
        // last.
        if (ServiceFactory.getZeusService().getProfile().isIndia() && !preferences.isIndiaDomesticInterstitialShown()) {
            return IndiaInterstitialScreenActivity.class;
        } else if (roamingWarnService.isRoamingInternationally() && !preferences.isWifiRoamingInterstitialShown()) {
            return RoamingInterstitialActivity.class;
        } else if (roamingWarnService.isVoipOutEnabled() && !store.getBoolean(WiFiTourActivity.HAS_SHOWN_WIFI_TOUR_KEY)) {
            return WiFiTourActivity.class;
        } else if (!store.getBoolean(FavoritesTourActivity.HAS_SHOWN_FAVORITES_TOUR_KEY)) {
            return FavoritesTourActivity.class;
        }
        return null;
    }

    /**
     * Positions 0 and any unknown value fall to the dialer; a fresh fragment is built on each
     * selection, so a tab's fragment state does not survive a switch.
     */
    private static Fragment createTabFragment(int position) {
        switch (position) {
            case 1:
                return new ContactsListContainerFragment();
            case OFFERS_TAB:
                return new PromotionsFragment();
            case 3:
                return new BalanceDisplayFragment();
            case OTHERS_TAB:
                return new OthersFragment();
            default:
                return new DialerFragment();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // replace removes the previous tab's fragment from main_content; commit schedules the
        // change rather than running it at once.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, createTabFragment(tab.getPosition()))
                .commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Doing nothing here is what lets openIntent select the current tab without rebuilding its
     * fragment.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
