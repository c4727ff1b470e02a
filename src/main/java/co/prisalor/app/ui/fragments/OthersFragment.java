/*
 * Shows the "more" settings tab. Each time it resumes, it sets the app bar title, shows or hides
 * the roaming mode switch, and syncs the domestic calling switch for the active country. It also
 * registers for chat message events so the unread badge stays current. onPause restores the app
 * bar and removes that handler, so badge updates happen only while the tab is resumed. Toggles
 * write user preferences and send analytics events. The support, about and chat rows open screens
 * or a support email.
 */
package co.prisalor.app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.activities.AboutActivity;
import co.prisalor.app.ui.activities.FaqActivity;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.ui.widget.SmartListenerAwareSwitch;
import co.prisalor.zeus.UserProfile;

import com.demach.konotor.Konotor;

public class OthersFragment extends Fragment {

  /**
   * Tag for WiccaLogger debug lines written by this fragment.
   */
  private static final String LOG_TAG = OthersFragment.class.getSimpleName();
  /**
   * Request code for the FAQ screen; onActivityResult matches on it to decide whether to send a
   * support email.
   */
  private static final int REQUEST_FAQ = 0;

  /**
   * These fields are filled by the view injector in onCreateView, and onResume reads them
   * directly.
   */
  SmartListenerAwareSwitch roamingModeSwitch;
  SwitchCompat localCallsEnabledCheckBox;
  TextView badgeTextView;
  View konotorChatView;
  View roamingModeSetting;

  //region > Fragment Lifecycle
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle
      savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.fragment_others_tab, viewGroup, false);

    // When the activity is already finishing, the views are not injected and the bound fields stay
    // unset.
    if (!getActivity().isFinishing()) {
      setHasOptionsMenu(true);
      ButterKnife.inject(this, view);
    }

    return view;
  }

  /**
   * Whether local calls are supported comes from config call flows for the profile's active
   * country, and not from the user's preference.
   */
  private void refreshLocalCallSetting() {
    final String activeCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
    boolean localCallsSupported = ServiceFactory.getConfigService().hasCallFlows(activeCountry);

    updateDomesticCallSetting(localCallsSupported);
  }

  private void updateDomesticCallSetting(boolean localCallsSupported) {

    final UserPreferenceService userPreferenceService = ServiceFactory.getUserPreferenceService();
    final String activeCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
    boolean domesticCallingEnabled = userPreferenceService.isDomesticCallingEnabled(activeCountry);
    // The container is looked up from the activity's view hierarchy, so it must be attached by the
    // time onResume runs.
    final View domesticCallSettings = getActivity().findViewById(R.id.domestic_call_settings);

    // Example: if config has no call flows for the active country, the row is hidden and the
    // stored preference is forced to true, whatever the user picked before.
    if (!localCallsSupported) {
      domesticCallSettings.setVisibility(View.GONE);
      // Local calls are not supported: hide the setting and reset it to enabled.
      userPreferenceService.setDomesticCallingEnabled(activeCountry, true);
    } else {
      // The saved value is set while no listener is attached, so restoring it does not fire
      // onDomesticCallsChanged or log a toggle event. This matches the roaming switch, which
      // sets its value without firing.
      localCallsEnabledCheckBox.setOnCheckedChangeListener(null);

      // Config allows domestic calling settings - just set the current value.
      localCallsEnabledCheckBox.setChecked(domesticCallingEnabled);

      // The listener is attached again only after setChecked, and a fresh lambda is created on
      // every resume with the current country.
      localCallsEnabledCheckBox.setOnCheckedChangeListener(
          (view, isChecked) -> onDomesticCallsChanged(userPreferenceService, activeCountry, view,
              isChecked)
      );
    }
  }

  /**
   * Static, so it touches no fragment state. It logs, sends the same toggle to both analytics
   * trackers, and then stores the new value for the given country.
   */
  static void onDomesticCallsChanged(UserPreferenceService userPreferenceService,
      String activeCountry, CompoundButton view, boolean isChecked) {
    WiccaLogger.debug(LOG_TAG, "User changed domestic calling settings. New Value: " + isChecked);

    // The first tracker gets a category, action and text label, and the second tracker gets an
    // event with a boolean "enabled" parameter.
    AnalyticsTracker.getInstance()
        .trackEventWithLabel(
            "client_settings",
            "setting_toggle_domestic",
            isChecked ? "domestic_enabled"
                : "domestic_disabled");

    AnalyticsEvent event = new AnalyticsEvent("setting_toggle_domestic")
        .addAnalyticsParameter(
            "enabled", isChecked);

    MedusaAnalyticsTracker.getInstance()
        .enqueueEvent(event);

    userPreferenceService.setDomesticCallingEnabled(activeCountry, isChecked);
  }

  /**
   * The app bar, roaming row and domestic row are refreshed on every resume, so changes made on
   * other screens show up when the user returns.
   */
  @Override public void onResume() {
    super.onResume();

    showMoreAppBar();

    setupRoamingSetting();

    refreshLocalCallSetting();

    // Paired with removeHandler in onPause; the badge is refreshed once right away, because
    // messages may have arrived while the tab was paused.
    ServiceFactory.getKonotorService().konotorMessageEventHandler.addHandler(konotorMessageHandler);
    scheduleBadgeUpdate();
  }

  /**
   * A single stored handler instance lets onPause remove the same object that onResume added; a
   * fresh method reference would be a different object.
   */
  EventHandler<Void> konotorMessageHandler = this::onKonotorMessage;

  private void onKonotorMessage(Void aVoid) {
    scheduleBadgeUpdate();
  }

  private void scheduleBadgeUpdate() {
    // The update is posted to the UI thread, so the badge views are changed there whichever thread
    // delivers the message event.
    getActivity().runOnUiThread(this::updateBadgeCount);
  }

  /**
   * Example: an unread count of 3 shows "3" and makes the badge visible; 0 or less hides it.
   */
  final void updateBadgeCount() {
    int count = ServiceFactory.getKonotorService().getUnreadCount();
    if (count > 0) {
      badgeTextView.setText(count + "");
      badgeTextView.setVisibility(View.VISIBLE);
    } else {
      badgeTextView.setVisibility(View.GONE);
    }
  }

  @Override public void onPause() {
    super.onPause();

    restoreAppBar();

    ServiceFactory.getKonotorService().konotorMessageEventHandler.removeHandler(konotorMessageHandler);
  }

  // endregion

  // region > Click Handlers
  void openFaq() {
    Intent intent = new Intent(getActivity(), FaqActivity.class);
    // The result comes back to onActivityResult, where RESULT_OK starts a support email.
    startActivityForResult(intent, OthersFragment.REQUEST_FAQ);
  }

  void openAbout() {
    Intent intent = new Intent(getActivity(), AboutActivity.class);
    startActivity(intent);
  }

  void openKonotorChat() {
    WiccaLogger.debug(LOG_TAG, "opening konotor_chat screen");

    final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    // The "phone number" passed to the support email is the profile's guid.
    final String phoneNumber = userProfile.getGuid();

    // When chat is not supported, a dialog offers to mail support instead.
    if (ServiceFactory.getKonotorService().isChatSupported()) {
      Konotor.getInstance(getActivity()).launchFeedbackScreen(getActivity());
    } else {
      TextView title = new TextView(getActivity());
      title.setText(R.string.error_mapping_number_title);
      title.setBackgroundColor(0xFFF2F2F2);
      title.setTextColor(0xFF333333);
      title.setTextSize(20);
      float scale = getResources().getDisplayMetrics().density;
      // Converts 20dp to pixels with rounding: at a density of 2.625, 20 × 2.625 + 0.5 = 53.0,
      // which gives 53 px.
      int dpAsPixels = (int) (20 * scale + 0.5f);
      title.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);

      // OK only dismisses the dialog, while "mail us" opens a support email with the guid and the
      // region-specific address.
      new AlertDialog.Builder(getActivity()).setCustomTitle(title)
          .setMessage(R.string.chat_not_supported_message)
          .setCancelable(true)
          .setNegativeButton(R.string.ok, (dialog, which) ->dialog.cancel())
          .setPositiveButton(R.string.mail_us, (dialog, which) ->sendLogMail(
              userProfile,
              phoneNumber, dialog, which))
          .show();
    }
  }

  private void sendLogMail(UserProfile userProfile, String phoneNumber, DialogInterface dialog,
      int which) {
    // The support address depends on whether the profile is for India.
    String emailAddress = LogMailerUtil.getSupportEmailAddress(userProfile.isIndia());
    LogMailerUtil.sendSupportEmail(getActivity(), emailAddress, phoneNumber);
  }
  // endregion

  private void restoreAppBar() {
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      // Drops DISPLAY_SHOW_TITLE, so the title set below stays hidden until showMoreAppBar adds
      // the flag back.
      actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
      actionBar.setTitle(R.string.app_name);
      actionBar.setLogo(R.drawable.logo_with_space);
    }
  }

  private void showMoreAppBar() {
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      // Adds DISPLAY_SHOW_TITLE so the "more" title is visible while this tab is resumed.
      actionBar.setDisplayOptions(
          ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar
              .DISPLAY_SHOW_TITLE);
      actionBar.setTitle(R.string.more);
      actionBar.setLogo(R.drawable.logo_with_space);
    }
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the FAQ request is handled. A RESULT_OK from it sends the same support email as the
    // chat dialog's mail button.
    switch (requestCode) {
      case REQUEST_FAQ:
        if (resultCode == Activity.RESULT_OK) {
          final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
          final String phoneNumber = userProfile.getGuid();
          final String emailAddress = LogMailerUtil.getSupportEmailAddress(userProfile.isIndia());
          LogMailerUtil.sendSupportEmail(getActivity(), emailAddress, phoneNumber);
        }
        break;
    }
  }

  // region > Roaming Mode
  private void setupRoamingSetting() {
    final RoamingWarnService roamingWarnService = ServiceFactory.getRoamingWarnService();
    boolean voipOutEnabled = roamingWarnService.isVoipOutEnabled();
    // The roaming row is shown only when VoIP-out is enabled; otherwise no listener is set.
    if (voipOutEnabled) {
      roamingModeSetting.setVisibility(View.VISIBLE);
      final UserPreferenceService prefs = ServiceFactory.getUserPreferenceService();
      // The listener is attached first, and the stored value is then applied with
      // setCheckedWithoutFiringListener, so restoring the value does not count as a toggle.
      roamingModeSwitch.setOnCheckedChangeListener(
          (view, isChecked) -> onRoamingModeToggled(roamingWarnService, prefs, view, isChecked)
      );
      roamingModeSwitch.setCheckedWithoutFiringListener(prefs.isRoamingModeEnabled());
    } else {
      roamingModeSetting.setVisibility(View.GONE);
    }
  }

  /**
   * While the user is roaming internationally, the choice is saved as given. Otherwise a dialog
   * explains that roaming mode isn't needed, and the switch and the preference are both set to
   * off.
   */
  private void onRoamingModeToggled(RoamingWarnService roamingWarnService,
      UserPreferenceService prefs, CompoundButton view, boolean isChecked) {

    if (roamingWarnService.isRoamingInternationally()) {
      prefs.setRoamingModeEnabled(isChecked);
    } else {
      // Roaming mode is unnecessary now - tell the user and switch it off.
      new AlertDialog.Builder(getActivity()).setTitle(R.string.roaming_unnecessary_dialog_title)
          .setMessage(R.string.roaming_unnecessary_dialog_desc)
          .setPositiveButton(R.string.ok, (dialog, which) -> {}).create()
          .show();
      // Resetting without firing keeps this method from running again for the forced change.
      roamingModeSwitch.setCheckedWithoutFiringListener(false);
      prefs.setRoamingModeEnabled(false);
    }

    // The event records the value the user chose, not the stored one: turning it on while at home
    // sends enabled=true, while the preference stays false.
    AnalyticsEvent eventTrack = new AnalyticsEvent("setting_toggle_roaming")
        .addAnalyticsParameter(
            "enabled", isChecked);

    MedusaAnalyticsTracker.getInstance().enqueueEvent(eventTrack);
  }

  // endregion
}
