/*
 * Bottom-anchored dialog that shows one contact or number and offers one section per supported
 * call flow (local call out, call back, conference, Wi-Fi and peer-to-peer), each with its price.
 * The host must call setSupportedCallFlows and the listener setters before the view is created,
 * because onCreateView reads the flow list through bindContact, and the click handlers and
 * onDismiss call the stored listeners directly. Prices and the peer-to-peer registration status
 * come back as futures whose callbacks fill in the views later. Section clicks, card expansion and
 * dismissal are reported to AnalyticsTracker, and card timings are measured with System.nanoTime.
 */
package co.prisalor.app.ui.dialogs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.activecall.RingoExecutors;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.network.objects.MobileNetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkInfo;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.ui.widget.TimeView;
import co.prisalor.zeus.UserProfile;
import co.dornevex.apollo.RegistrationStatus;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CallTypeChooserDialog extends DialogFragment {
  /**
   * Argument keys read in onCreateView. CONTACT_NAME and PHONE_NUMBER are also used as extra keys
   * when the invite screen is opened.
   */
  public static final String CONTACT_NAME = "contact_name";
  public static final String PHONE_NUMBER = "phone_number";
  /**
   * Optional argument that defaults to 1. Any value above 1 makes the dialog a conference chooser
   * and scales the conference price.
   */
  public static final String NUMBER_OF_CONTACTS = "number_of_contacts";

  /**
   * Tag used by the registration callback in CallTypeChooserDialog$2 for its debug log.
   */
  static final String LOG_TAG = CallTypeChooserDialog.class.getSimpleName();

  /**
   * Holds the contact name, or the formatted number when no name was passed. It is shown in the
   * offline alert title and passed to the invite screen.
   */
  String displayName;
  /**
   * Null when the phone number argument is missing or empty. Several paths in bindContact then
   * fall back to the user's own active number.
   */
  PhoneNumber phoneNumber;

  /**
   * Created only when the peer-to-peer section is tapped while the status lookup is pending. The
   * registration callback dismisses it when the result arrives.
   */
  ProgressDialog progressDialog;

  /**
   * View fields stay package-visible so that CallTypeChooserDialog$$ViewInjector can assign and
   * clear them. They are usable only between inject in onCreateView and reset.
   */
  TextView contactNameTextView;
  TextView contactNumberTextView;
  ImageView flagView;
  ImageView phoneTypeImageView;
  TimeView timeView;

  View ringoCallSection;
  TextView ringoCallCost;
  TextView ringoCostPerMinute;

  View wifiCallSection;
  ImageView wifiCallIconImageView;
  TextView wifiCallCost;
  TextView wifiHeadingTextView;
  TextView wifiCostPerMinute;

  TextView callBackTitle;
  TextView callBackDesc;
  View callBackSection;
  TextView callBackCost;
  TextView callBackCostPerMinute;

  View confCallSection;
  TextView confCallCost;
  View confCallDescription;
  TextView confCallCostPerMinute;

  View ringoCallHelpSection;
  View callBackHelpSection;
  View confCallHelpSection;
  View wifiCallHelpSection;

  View helpMeChooseSection;
  View hideDetailsSection;

  View p2pCallSection;
  TextView p2pCallCost;
  ImageView p2pIconImageView;
  TextView p2pHeadingTextView;
  ImageView p2pAvailability;
  TextView p2pInviteTextView;
  ImageView p2pInviteIcon;
  View p2pCallHelpSection;
  ImageView p2pGetStatus;

  View roamingModeSection;

  /**
   * Selects the _expanded variants of the analytics actions, and tells onDismiss whether to also
   * report the expanded time.
   */
  private boolean isCardExpanded = false;

  /**
   * Host-supplied actions. Each section handler calls its listener before logging, so a listener
   * must be set before its section can be tapped.
   */
  private View.OnClickListener ringoCallClickListener;
  private View.OnClickListener confCallClickListener;
  private View.OnClickListener callBackClickListener;
  private View.OnClickListener wifiCallClickListener;
  private View.OnClickListener p2pClickListener;

  /**
   * True when numberOfContacts is above 1. It decides whether the conference section shows a price
   * or a description, and it blocks the roaming-mode route to the Wi-Fi section.
   */
  private boolean isConferenceCall;
  private int numberOfContacts;

  private DialogInterface.OnDismissListener onDismissListener;
  /**
   * Must be set before onCreateView, since bindContact and setCardExpanded call contains on it.
   */
  private List<CallFlowType> supportedCallFlows;

  /**
   * Set by showFetchingStatusDialog. The registration callback checks it so that a tap made before
   * the status was known is carried out once the status arrives.
   */
  boolean hasClickedP2PCallButton = false;
  /**
   * Nanosecond stamps from System.nanoTime, taken when the view is created and at the latest
   * expansion. They are used only as differences.
   */
  private long cardOpenTime = 0L;
  private long cardExpandedTime = 0L;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style must be set here, before the dialog is created, to take effect.
    setStyle(STYLE_NORMAL, R.style.borderless_dialog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.call_type_chooser_dialog, container);
    // Must run before any view field is used below.
    ButterKnife.inject(this, view);

    getDialog().setCanceledOnTouchOutside(true);

    String contactName = getArguments().getString(CONTACT_NAME);
    String phoneNumberString = getArguments().getString(PHONE_NUMBER);

    // For example, a value of 3 gives isConferenceCall true, while a missing argument gives 1 and
    // a single-contact dialog.
    numberOfContacts = getArguments().getInt(NUMBER_OF_CONTACTS, 1);
    isConferenceCall = (numberOfContacts > 1);

    phoneNumber = null;
    // TextUtils.isEmpty covers both null and "", so in either case phoneNumber stays null.
    if(!TextUtils.isEmpty(phoneNumberString)) {
      phoneNumber = PhoneNumber.parse(phoneNumberString);
    }

    displayName = (contactName != null) ? contactName : phoneNumber.getFormattedNumber();

    numberOfContacts = getArguments().getInt(NUMBER_OF_CONTACTS, 1);

    // Pins the dialog window to the bottom of the screen at full width.
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    params.gravity = Gravity.BOTTOM;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    window.setAttributes(params);

    // Each section click runs the host listener and then logs the call type through the matching
    // on...Clicked handler.
    ringoCallSection.setOnClickListener(CallTypeChooserDialog$$Lambda$1.create(this));
    wifiCallSection.setOnClickListener(CallTypeChooserDialog$$Lambda$2.create(this));
    confCallSection.setOnClickListener(CallTypeChooserDialog$$Lambda$3.create(this));
    callBackSection.setOnClickListener(CallTypeChooserDialog$$Lambda$4.create(this));

    // Must come after inject and after the flow list is set. It decides which sections stay
    // visible and starts their price fetches.
    bindContact(contactName, phoneNumber);
    roamingModeSection.setOnClickListener(CallTypeChooserDialog$$Lambda$5.create(this));
    helpMeChooseSection.setOnClickListener(CallTypeChooserDialog$$Lambda$6.create(this));
    hideDetailsSection.setOnClickListener(CallTypeChooserDialog$$Lambda$7.create(this));

    // Start point for the card_open_time timing that onDismiss reports.
    cardOpenTime = System.nanoTime();

    return view;
  }

  /**
   * The host listener runs first, then the analytics event. When the card is expanded, the action
   * is "call_initiated_local_expanded".
   */
  final void onRingoCallSectionClicked(View view) {
    ringoCallClickListener.onClick(view);
    trackCallInitiated(isCardExpanded ? "call_initiated_local_expanded" : "call_initiated_local");
  }

  final void onWifiCallSectionClicked(View view) {
    wifiCallClickListener.onClick(view);
    trackCallInitiated(isCardExpanded ? "call_initiated_wifi_expanded" : "call_initiated_wifi");
  }

  final void onConfCallSectionClicked(View view) {
    confCallClickListener.onClick(view);
    trackCallInitiated(isCardExpanded ? "conf_call_initiated_expanded" : "conf_call_initiated");
  }

  final void onCallBackSectionClicked(View view) {
    callBackClickListener.onClick(view);
    trackCallInitiated(isCardExpanded ? "call_initiated_callback_expanded" : "call_initiated_callback");
  }

  /**
   * Opens another in-app screen through an ACTION_VIEW intent on a fixed app URI.
   */
  void openOtherScreen(View view) {
    Uri uri = Uri.parse("ringo://screen/others");
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(intent);
  }

  /**
   * Shows the help sections, stamps the expansion time and logs the expansion.
   */
  void expandCard(View view) {
    setCardExpanded(true);
    cardExpandedTime = System.nanoTime();
    AnalyticsTracker.getInstance().trackEventWithoutLabel("client_card", "card_expanded");
  }

  void collapseCard(View view) {
    setCardExpanded(false);
    // Time since the latest expandCard, in nanoseconds, reported as card_open_time_expanded.
    long timeDiff = System.nanoTime() - cardExpandedTime;
    AnalyticsTracker.getInstance().trackTimingWithoutLabel("client_card", "card_open_time_expanded", timeDiff);
    AnalyticsTracker.getInstance().trackEventWithoutLabel("client_card", "card_collapsed");
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // Sets the slide animation style on the window parameters of the dialog created in
    // onCreateView.
    params.windowAnimations = R.style.dialog_slide_animation;
  }

  @Override public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // The current time is read once so that both timings share one end point. For example, opened
    // at t, expanded at t+2s and dismissed at t+5s gives 3s expanded and 5s open, both reported in
    // nanoseconds.
    long timeDiff = System.nanoTime();

    if (isCardExpanded) {
      AnalyticsTracker.getInstance().trackTimingWithoutLabel("client_card", "card_open_time_expanded", timeDiff - cardExpandedTime);
    }
    AnalyticsTracker.getInstance().trackTimingWithoutLabel("client_card", "card_open_time", timeDiff - cardOpenTime);
    // The host listener is called on every dismissal, so setOnDismissListener must be called
    // before the dialog can close.
    onDismissListener.onDismiss(dialog);
  }

  /**
   * Setters only store the value. The values are read later, at view creation or on clicks, so the
   * host calls them before showing the dialog.
   */
  public void setRingoCallClickListener(View.OnClickListener listener) {
    ringoCallClickListener = listener;
  }

  public void setCallBackClickListener(View.OnClickListener listener) {
    callBackClickListener = listener;
  }

  public void setWifiCallClickListener(View.OnClickListener listener) {
    wifiCallClickListener = listener;
  }

  public void setP2pClickListener(View.OnClickListener listener) {
    p2pClickListener = listener;
  }

  public void setConfCallClickListener(View.OnClickListener listener) {
    confCallClickListener = listener;
  }

  public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
    onDismissListener = listener;
  }

  public void setSupportedCallFlows(List<CallFlowType> supportedCallFlows) {
    this.supportedCallFlows = supportedCallFlows;
  }

  /**
   * Fills the header from the name and number, then shows, hides or greys each call section and
   * starts its price or status fetch.
   */
  private void bindContact(String contactName, PhoneNumber phoneNumber) {
    if(contactName != null) {
      contactNameTextView.setText(contactName);
    } else {
      contactNameTextView.setVisibility(View.GONE);
      contactNumberTextView.setTextSize(18.0f);
      contactNumberTextView.setTextColor(getResources().getColor(R.color.black));
    }

    // The profile's active country serves as the default region for parsing and region lookup, and
    // the active number stands in when no number was given.
    UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    String country = userProfile.getActiveCountry();
    PhoneNumber activePhoneNumber = userProfile.getActiveNumber();

    String phoneNumberRegion = null;
    PhoneNumber phoneNumberToUse = (phoneNumber != null) ? phoneNumber : activePhoneNumber;
    phoneNumberRegion = PhoneNumberBoilingUtils.getRegionCode(phoneNumberToUse, country);
    if(phoneNumberRegion != null) {
      // For example, region "GB" looks up a drawable named "iso_gb". getIdentifier returns 0 when
      // no such drawable exists, and the flag is then cleared.
      String iconName = "iso_" + phoneNumberRegion.toLowerCase(Locale.ROOT);
      int resId = getResources().getIdentifier(
          iconName, "drawable", getActivity().getPackageName());
      if(resId != 0) {
        flagView.setImageResource(resId);
      } else {
        flagView.setImageDrawable(null);
      }
    } else {
      flagView.setImageDrawable(null);
    }

    if(phoneNumber != null) {
      contactNumberTextView.setText(phoneNumber.toString());
      com.google.i18n.phonenumbers.Phonenumber.PhoneNumber i18nPhoneNumber = null;
      // If parsing fails, i18nPhoneNumber stays null, the mobile icon shows and getTimeZone below
      // gives no time zone.
      try {
        i18nPhoneNumber = PhoneNumberBoilingUtils.toPhonenumber(phoneNumber, country);
      } catch (NumberParseException e) {}
      // Only FIXED_LINE gets the landline icon. Every other type, including FIXED_LINE_OR_MOBILE,
      // as well as a failed parse, gets the mobile icon.
      if (i18nPhoneNumber != null && PhoneNumberUtil.getInstance().getNumberType(i18nPhoneNumber) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
        phoneTypeImageView.setImageResource(R.drawable.roster_phone_icon);
      } else {
        phoneTypeImageView.setImageResource(R.drawable.roster_mobile_icon);
      }
      TimeZone timeZone = UIUtils.getTimeZone(i18nPhoneNumber);
      timeView.setTimeZone(timeZone);
    } else {
      // Without a number, the clock uses the time zone of the user's own active number. If that
      // number fails to parse, the clock's time zone is left unset.
      contactNumberTextView.setVisibility(View.GONE);
      phoneTypeImageView.setVisibility(View.GONE);
      try {
        TimeZone timeZone = UIUtils.getTimeZone(PhoneNumberBoilingUtils.toPhonenumber(activePhoneNumber, country));
        timeView.setTimeZone(timeZone);
      } catch (NumberParseException e) {}
    }

    // Roaming mode is active only if all three checks hold. For example, if the user is roaming
    // abroad with the preference on but isVoipOutEnabled is false, the three paid sections stay
    // available.
    boolean isRoaming = ServiceFactory.getRoamingWarnService().isRoamingInternationally();
    boolean isRoamingWarningEnabled = ServiceFactory.getRoamingWarnService().isVoipOutEnabled();
    boolean isRoamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
    // Call out, call back and conference are hidden while roaming mode is active
    boolean isRoamingModeActive = isRoaming && isRoamingWarningEnabled && isRoamingMode;

    if (supportedCallFlows.contains(CallFlowType.CALL_OUT) && !isRoamingModeActive) {
      // The price is requested with phoneNumber as given, which may be null.
      fetchRingoCallPrice(phoneNumber);
    } else {
      ringoCallSection.setVisibility(View.GONE);
    }

    if (supportedCallFlows.contains(CallFlowType.CALL_BACK) && !isRoamingModeActive) {
      fetchCallBackPrice(phoneNumber);
    } else {
      callBackSection.setVisibility(View.GONE);
    }

    if (supportedCallFlows.contains(CallFlowType.CONFERENCE) && !isRoamingModeActive) {
      // The conference price falls back to the user's active number when the dialog has no number.
      if (phoneNumber != null) {
        fetchConfCallPrice(phoneNumber);
      } else {
        fetchConfCallPrice(userProfile.getActiveNumber());
      }
    } else {
      confCallSection.setVisibility(View.GONE);
    }

    // The Wi-Fi section shows either when VOIP_OUT is supported, or when the roaming mode
    // preference is on for a single contact, even if the user is not actually roaming. For
    // example, if VOIP_OUT is unsupported and the preference is on with 1 contact, the section is
    // shown.
    if (supportedCallFlows.contains(CallFlowType.VOIP_OUT) || (isRoamingMode && !isConferenceCall)) {
      fetchWifiCallPrice(phoneNumber);

      NetworkInfo networkInfo = NetworkUtils.getInstance(getActivity()).getNetworkInfo();
      boolean isWifiConnected = (networkInfo.getConnectionType() == NetworkConnectionType.WIFI);
      MobileNetworkConnectionType mobileNetworkConnectionType = networkInfo.getMobileConnectionType();
      boolean is4gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.FOUR_G);
      boolean is3gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.THREE_G ||
          mobileNetworkConnectionType == MobileNetworkConnectionType.HSPAP);
      // With no Wi-Fi, 4G or 3G connection, the section is only greyed out. It stays visible and
      // its click listener remains attached.
      if (!isWifiConnected && !is4gConnected && !is3gConnected) {
        int disabledColor = getResources().getColor(R.color.disabled_button);
        wifiCallIconImageView.setImageResource(R.drawable.wifi_call_deactivated);
        wifiHeadingTextView.setTextColor(disabledColor);
        wifiCostPerMinute.setTextColor(disabledColor);
        wifiCallCost.setTextColor(disabledColor);
      }
    } else {
      wifiCallSection.setVisibility(View.GONE);
    }

    if (supportedCallFlows.contains(CallFlowType.P2P)) {
      setupP2pSection();
    } else {
      p2pCallSection.setVisibility(View.GONE);
    }

    // Only ever made visible here. When the preference is off, the indicator keeps its visibility
    // from the layout.
    if (isRoamingMode) {
      roamingModeSection.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Help sections of unsupported flows are not touched and keep their current visibility. The
   * hide-details and help-me-choose sections are always set to opposite states.
   */
  private void setCardExpanded(boolean isExpanded) {
    isCardExpanded = isExpanded;
    int expandedVisibility = isExpanded ? View.VISIBLE : View.GONE;
    int collapsedVisibility = !isExpanded ? View.VISIBLE : View.GONE;

    if (supportedCallFlows.contains(CallFlowType.CALL_OUT)) {
      ringoCallHelpSection.setVisibility(expandedVisibility);
    }
    if (supportedCallFlows.contains(CallFlowType.CALL_BACK)) {
      callBackHelpSection.setVisibility(expandedVisibility);
    }
    if (supportedCallFlows.contains(CallFlowType.CONFERENCE)) {
      confCallHelpSection.setVisibility(expandedVisibility);
    }
    if (supportedCallFlows.contains(CallFlowType.VOIP_OUT)) {
      wifiCallHelpSection.setVisibility(expandedVisibility);
    }
    if (supportedCallFlows.contains(CallFlowType.P2P)) {
      p2pCallHelpSection.setVisibility(expandedVisibility);
    }
    hideDetailsSection.setVisibility(expandedVisibility);
    helpMeChooseSection.setVisibility(collapsedVisibility);
  }

  /**
   * Each fetch method asks the ConMan service for the price of one flow type. The result goes to
   * that section's cost views through a callback run on ExecutorUtils.ui.
   */
  private void fetchRingoCallPrice(PhoneNumber phoneNumber) {
    ListenableFuture<PriceInfo> priceFuture =
        ServiceFactory.getConManService().getPrice(phoneNumber, CallFlowType.CALL_OUT);

    Futures.addCallback(priceFuture, createPriceCallback(ringoCallCost, ringoCostPerMinute), ExecutorUtils.ui);
  }

  private void fetchCallBackPrice(PhoneNumber phoneNumber) {
    ListenableFuture<PriceInfo> priceFuture =
        ServiceFactory.getConManService().getPrice(phoneNumber, CallFlowType.CALL_BACK);

    Futures.addCallback(priceFuture, createPriceCallback(callBackCost, callBackCostPerMinute), ExecutorUtils.ui);
  }

  private void fetchConfCallPrice(PhoneNumber phoneNumber) {
    // A single-contact dialog shows the conference description instead of a price. A group dialog
    // hides the description and shows the price scaled by numberOfContacts.
    if (!isConferenceCall) {
      confCallCost.setVisibility(View.GONE);
      confCallCostPerMinute.setVisibility(View.GONE);
    } else {
      confCallDescription.setVisibility(View.GONE);

      ListenableFuture<PriceInfo> priceFuture =
          ServiceFactory.getConManService().getPrice(phoneNumber, CallFlowType.CALL_BACK);
      Futures.addCallback(
          priceFuture, createPriceCallback(confCallCost, confCallCostPerMinute, numberOfContacts), ExecutorUtils.ui);
    }
  }

  private void fetchWifiCallPrice(PhoneNumber phoneNumber) {
    ListenableFuture<PriceInfo> priceFuture =
        ServiceFactory.getConManService().getPrice(phoneNumber, CallFlowType.VOIP_OUT);

    Futures.addCallback(priceFuture, createPriceCallback(wifiCallCost, wifiCostPerMinute), ExecutorUtils.ui);
  }

  /**
   * A multiplier of 1 leaves the price unscaled.
   */
  private FutureCallback<PriceInfo> createPriceCallback(final TextView costView, final TextView costPerMinuteView) {
    return createPriceCallback(costView, costPerMinuteView, 1);
  }

  private FutureCallback<PriceInfo> createPriceCallback(final TextView costView, final TextView costPerMinuteView,
                                                        final int multiplier) {
    // The conversion rate and primary country are read once, when the fetch starts, not when the
    // price arrives.
    final float conversionRate = ServiceFactory.getKuberService().getConversionRate();
    final String isoCountry = ServiceFactory.getZeusService().getProfile().getPrimaryCountry();
    return new FutureCallback<PriceInfo>() {
      @Override
      public void onSuccess(PriceInfo priceInfo) {
        // A result that arrives after the fragment is detached is dropped, since getActivity is
        // then null.
        if(getActivity() != null) {
          // A price of exactly zero shows the "free" string and leaves the per-minute view
          // unchanged.
          if(priceInfo.effectivePrice == 0.0f) {
            costView.setText(R.string.free);
          } else {
            // The price, country, rate and multiplier go to CurrencyUtils.formatScaledAmount. The
            // per-minute label fills the "amount" tag of the calling_rate template with the
            // currency symbol.
            String costLabel = CurrencyUtils.formatScaledAmount(priceInfo.effectivePrice, isoCountry, conversionRate, multiplier);
            costView.setText(costLabel);
            String currencySymbol = CurrencyUtils.getCurrencySymbol(isoCountry);
            String costPerMinuteLabel = TaggerString.from(getActivity().getString(R.string.calling_rate))
                    .with("amount", currencySymbol)
                    .format();
            costPerMinuteView.setText(costPerMinuteLabel);
          }
        }
      }
      // On failure the cost views keep the text they got from the layout.
      @Override
      public void onFailure(Throwable throwable) {}
    };
  }

  /**
   * Without data connectivity, the section is greyed, no status is fetched, and a tap goes
   * straight to the host's peer-to-peer listener. With connectivity, taps show a progress dialog
   * until the registration callback replaces the listener.
   */
  private void setupP2pSection() {
    if (!hasP2pConnectivity()) {
      int disabledColor = getResources().getColor(R.color.disabled_button);
      p2pIconImageView.setImageResource(R.drawable.icon_ringofreecall_grey);
      p2pHeadingTextView.setTextColor(disabledColor);
      p2pCallCost.setTextColor(disabledColor);
      p2pGetStatus.setVisibility(View.GONE);
      p2pCallCost.setVisibility(View.VISIBLE);
      p2pCallSection.setOnClickListener(CallTypeChooserDialog$$Lambda$8.create(this));
    } else {
      p2pCallSection.setOnClickListener(CallTypeChooserDialog$$Lambda$9.create(this));
      fetchP2pStatus();
    }
  }

  /**
   * Not cancelable, so it stays up until the registration callback dismisses it. It only runs
   * while the status is pending, because the callback replaces this listener once the status
   * arrives.
   */
  final void showFetchingStatusDialog(View view) {
    hasClickedP2PCallButton = true;
    progressDialog = new ProgressDialog(getActivity());
    progressDialog.setMessage(getString(R.string.fetching_status));
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  /**
   * Registers phoneNumber with the Apollo service and hands the result to CallTypeChooserDialog$2,
   * run on RingoExecutors.ui.
   */
  private void fetchP2pStatus() {
    ListenableFuture<RegistrationStatus> registrationFuture =
        ServiceFactory.getApolloService().registerNumber(phoneNumber);

    Futures.addCallback(registrationFuture, new CallTypeChooserDialog$2(this), RingoExecutors.ui);
  }

  /**
   * Reached directly from setupP2pSection when there is no connectivity, or through the
   * registration callback once the contact is REGISTERED.
   */
  final void onP2pCallClicked(View view) {
    p2pClickListener.onClick(view);
    trackCallInitiated(isCardExpanded ? "call_initiated_p2p_expanded" : "call_initiated_p2p");
  }

  /**
   * The network label is chosen in order of priority: Wi-Fi, then 4G, then 3G (THREE_G or HSPAP),
   * otherwise "internet_unavailable". For example, a device on both Wi-Fi and 4G logs
   * "wifi_available".
   */
  private void trackCallInitiated(String action) {
    NetworkInfo networkInfo = NetworkUtils.getInstance(getActivity()).getNetworkInfo();
    boolean isWifiConnected = (networkInfo.getConnectionType() == NetworkConnectionType.WIFI);
    MobileNetworkConnectionType mobileNetworkConnectionType = networkInfo.getMobileConnectionType();
    boolean is4gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.FOUR_G);
    boolean is3gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.THREE_G ||
        mobileNetworkConnectionType == MobileNetworkConnectionType.HSPAP);

    String networkType = "internet_unavailable";
    if (isWifiConnected) {
      networkType = "wifi_available";
    } else if (is4gConnected) {
      networkType = "4g_available";
    } else if (is3gConnected) {
      networkType = "3g_available";
    }
    AnalyticsTracker.getInstance().trackEventWithLabel("client_calling", action, networkType);
  }

  /**
   * The title fills the "name" tag of the user_offline template with displayName. The OK button
   * cancels the alert.
   */
  final void showUserOfflineDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    builder.setTitle(
        TaggerString.from(getString(R.string.user_offline))
            .with("name", displayName)
            .format());
    builder.setMessage(R.string.user_offline_message)
        .setCancelable(true)
        .setNegativeButton(R.string.ok, CallTypeChooserDialog$$Lambda$10.getInstance());

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * The button index is ignored; cancelling the alert is the only effect.
   */
  static void cancelDialog(DialogInterface dialog, int id) {
    dialog.cancel();
  }

  /**
   * Uses the same Wi-Fi, 4G and 3G classification as trackCallInitiated. Any other mobile type, or
   * no connection at all, returns false.
   */
  private boolean hasP2pConnectivity() {
    NetworkInfo networkInfo = NetworkUtils.getInstance(getActivity()).getNetworkInfo();
    boolean isWifiConnected = (networkInfo.getConnectionType() == NetworkConnectionType.WIFI);
    MobileNetworkConnectionType mobileNetworkConnectionType = networkInfo.getMobileConnectionType();
    boolean is4gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.FOUR_G);
    boolean is3gConnected = (mobileNetworkConnectionType == MobileNetworkConnectionType.THREE_G ||
        mobileNetworkConnectionType == MobileNetworkConnectionType.HSPAP);
    return isWifiConnected || is4gConnected || is3gConnected;
  }
}
