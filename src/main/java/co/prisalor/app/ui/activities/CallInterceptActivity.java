package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.calls.RingoCallInitiatorActivity;
import co.prisalor.app.ui.activities.calls.VoipCallInitiatorActivity;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.network.objects.MobileNetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkInfo;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.List;

/**
 * This Activity is launched when outgoing calls are intercepted.
 */
public class CallInterceptActivity extends BaseActivity {
    /**
     * Log tag for this screen, taken from the class's simple name.
     */
    private static final String LOG_TAG = CallInterceptActivity.class.getSimpleName();
    /**
     * Key in the call interceptor store that marks the one-time reminder as shown. Once set, every
     * later international intercept hides the reminder.
     */
    private static final String HAS_SHOWN_MESSAGE = "hasShownMessage";

    // Views are assigned by CallInterceptActivity$$ViewInjector
    TextView interceptHeadingTextView;
    TextView skipButtonView;
    TextView interceptReminder;

    /**
     * The multi-flow sections and price views are optional bindings. They stay null when the
     * single-flow layout is inflated, so only touch them when isSingleCallFlow is false.
     */
    View ringoCallSection;
    TextView ringoCallCost;
    TextView ringoCostPerMinute;

    View callBackSection;
    TextView callBackTitle;
    TextView callBackDesc;
    TextView callBackCost;
    TextView callBackCostPerMinute;

    View wifiCallSection;
    TextView wifiCallCost;
    TextView wifiCostPerMinute;

    /**
     * These views belong to the single-flow layout and are null in the multi-flow layout.
     */
    TextView singleFlowCallCost;
    Button ringoCallButton;
    TextView firstCallFreeText;

    private ConManService conManService;
    PhoneNumber calledNumber;
    private List<CallFlowType> callFlows;
    private String userPrimaryIso;
    private boolean isSingleCallFlow;
    private boolean isDomesticCall;
    private PhoneNumber activeNumber;
    private boolean isConferenceEnabled;

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        WiccaLogger.debug(LOG_TAG, "Showing the intercept screen");
        // PHONE_NUMBER is parsed for lookup and pricing. DIALLED_NUMBER is kept as typed, so a
        // skip can redial exactly what the user entered.
        final String phoneNumberStr = this.getIntent().getStringExtra("PHONE_NUMBER");
        final String dialledNumber =  this.getIntent().getStringExtra("DIALLED_NUMBER");

        userPrimaryIso = ServiceFactory.getZeusService().getProfile().getPrimaryCountry();

        final String userLocation = ServiceFactory.getZeusService().getProfile().getActiveCountry();

        PhoneNumber parsedPhoneNumber = null;
        conManService = ServiceFactory.getConManService();
        try {
            parsedPhoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(phoneNumberStr, userLocation);
        } catch (NumberParseException e) {}

        calledNumber = parsedPhoneNumber;
        activeNumber = ServiceFactory.getZeusService().getProfile().getActiveNumber();

        // This must run before setContentView. It sets isSingleCallFlow, which picks the layout,
        // and it may call finish().
        configureCallFlows(calledNumber);

        // configureCallFlows finishes the activity when the only flow is VoIP and the connection
        // is slow. In that case no layout is inflated, and the view fields stay null.
        if (!isFinishing()) {
            setContentView(isSingleCallFlow ? R.layout.intercept_popup_single : R.layout.intercept_popup);
            ButterKnife.inject(this);

            skipButtonView.setOnClickListener(createSkipListener(dialledNumber, calledNumber));
            // onSuccess receives the found Contact, while onError carries no contact and falls back
            // to the dialled number. Contact lookup may
            // call back off the UI thread, which is why both paths go through runOnUiThread.
            ModuleFactory.getContactsStore().getContactByNumber(parsedPhoneNumber, new ICallback() {
                @Override
                public void onError(Object dNumber) {
                    showDialledNumber((Void) dNumber);
                }

                @Override
                public void onSuccess(Object o) {
                    showContact((Contact) o);
                }

                public void showContact(Contact contact) {
                    runOnUiThread(() -> startCallWithContact(contact));
                }

                private void startCallWithContact(Contact contact) {

                    // Set the heading section of the Intercept screen
                    showHeadingAsync(contact.getName());

                    // Load the call options from ConMan
                    showCallOptions(contact.getSavedNumber());

                    // Attach Calling Options listeners
                    setupClickListeners(new ContactItem(contact));
                }

                public void showDialledNumber(Void parsedNumber) {
                    runOnUiThread(() -> startCallWithNumber(dialledNumber));
                }

                private void startCallWithNumber(String dNumber) {

                    // Set the heading section of the Intercept screen
                    showHeadingAsync(dNumber);

                    // Load the call options from ConMan
                    showCallOptions(CallInterceptActivity.this.calledNumber);

                    // Attach Calling Options listeners
                    setupClickListeners(new ContactItem(new UnsavedContact((calledNumber))));
                }
            });
            final KeyValueStore store = KVStoreManager.getCallInterceptorStore();
            // The reminder is rationed only for international calls. On domestic calls the stored
            // flag is neither read nor set.
            if (!isDomesticCall) {
                if (!store.getBoolean(HAS_SHOWN_MESSAGE)) {
                    WiccaLogger.debug(LOG_TAG, "Showing the reminder for the first time.");
                    store.putBoolean(HAS_SHOWN_MESSAGE, true);
                }
                else {
                    WiccaLogger.debug(LOG_TAG, "Hiding intercept message since it has already been shown.");
                    interceptReminder.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The intercept service holds the pending flag. onStop clears it, so a resume after the
        // screen has been stopped sends the user to MainActivity instead of showing stale call
        // options.
        final boolean pendingIntercept = ServiceFactory.getCallInterceptService().isPendingIntercept();
        WiccaLogger.debug(LOG_TAG, "onResume : Pending Intercept : " + pendingIntercept);
        if (!pendingIntercept) {
            WiccaLogger.debug(LOG_TAG, "Intercept was not opened from OBR. Redirecting to CLA.");
            final Intent intent = new Intent(CallInterceptActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStop() {
        // The intercept screen never survives being hidden. Leaving it always ends the activity
        // and clears the pending intercept.
        finish();
        super.onStop();
        WiccaLogger.debug(LOG_TAG, "Minimized intercept.");
        ServiceFactory.getCallInterceptService().setPendingIntercept(false);
    }

    private void configureCallFlows(PhoneNumber parsedPhoneNumber) {
        final boolean showCallFlowDialog = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
        final String userLocation = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        // A number is domestic when its region code, resolved against the user's location, equals
        // that location.
        isDomesticCall = PhoneNumberBoilingUtils.getRegionCode(parsedPhoneNumber, userLocation)
                                                .equals(userLocation);

        final ConfigService configService = ServiceFactory.getConfigService();

        // When the call-flow dialog preference is on, every flow is offered regardless of where
        // the call is going.
        if (showCallFlowDialog) {
            callFlows = configService.getAllCallFlows(userLocation);
        } else {
            if (isDomesticCall) {
                callFlows = configService.getNationalCallFlows(userLocation);
            } else {
                callFlows = configService.getInternationalCallFlows(userLocation);
            }
        }
        // CONFERENCE is only a flag here. It is removed so it never counts as a selectable flow or
        // affects the single-flow check. remove() changes the list the config service returned.
        isConferenceEnabled = callFlows.contains(CallFlowType.CONFERENCE);
        callFlows.remove(CallFlowType.CONFERENCE);
        isSingleCallFlow = callFlows.size() == 1;
        if (isSingleCallFlow) {
            // With VoIP as the only flow and no fast connection, there is nothing usable to offer,
            // so the screen closes.
            if (callFlows.get(0) == CallFlowType.VOIP_OUT && !hasFastConnection()) {
                finish();
            }
        }
    }

    private void showHeadingAsync(String dialledNumber) {
        runOnUiThread(() -> setHeadingText(dialledNumber));
    }

    private void setHeadingText(String dialledNumber) {
        // The heading string has a "name" tag for the contact name or number. The result is
        // rendered as HTML.
        final TaggerString taggerString = TaggerString.from(getString(R.string.call_intercept_heading));
        taggerString.with("name", dialledNumber);
        interceptHeadingTextView.setText(Html.fromHtml(taggerString.format()));
    }

    private void showCallOptions(PhoneNumber calledNumber) {
        if(isSingleCallFlow) {
            loadSingleFlowPrice(calledNumber, userPrimaryIso);
            return;
        }
        if (callFlows.contains(CallFlowType.CALL_BACK)) {
            callBackSection.setVisibility(View.VISIBLE);
            loadCallBackPrice(calledNumber);
        }

        if (callFlows.contains(CallFlowType.CALL_OUT)) {
            ringoCallSection.setVisibility(View.VISIBLE);
            loadRingoCallPrice(calledNumber);
        }

        // The Wi-Fi section also needs a fast connection. In the multi-flow layout, VoIP is hidden
        // on slow networks even when it is configured.
        if (hasFastConnection() && callFlows.contains(CallFlowType.VOIP_OUT)) {
            wifiCallSection.setVisibility(View.VISIBLE);
            loadWifiCallPrice(calledNumber);
        }
    }

    private void loadRingoCallPrice(PhoneNumber contactPhone) {
        Futures.addCallback(conManService.getPrice(contactPhone, CallFlowType.CALL_OUT),
                createPriceCallback(ringoCallCost, ringoCostPerMinute),
                ExecutorUtils.ui);
    }

    private void loadCallBackPrice(PhoneNumber contactPhone) {
        Futures.addCallback(conManService.getPrice(contactPhone, CallFlowType.CALL_BACK),
                createPriceCallback(callBackCost, callBackCostPerMinute),
                ExecutorUtils.ui);
    }

    private void loadWifiCallPrice(PhoneNumber contactPhone) {
        Futures.addCallback(conManService.getPrice(contactPhone, CallFlowType.VOIP_OUT),
                createPriceCallback(wifiCallCost, wifiCostPerMinute),
                ExecutorUtils.ui);
    }

    /**
     * The conversion rate and currency symbol are captured when the callback is built, not when
     * the price arrives. Callbacks run on the UI executor, so they can write to the views
     * directly.
     */
    @NonNull
    private FutureCallback<PriceInfo> createPriceCallback(TextView callCost,
                                                          TextView costPerMinute) {
        final float conversionRate = ServiceFactory.getKuberService().getConversionRate();
        final String currencyUnit = CurrencyUtils.getCurrencySymbol(userPrimaryIso);
        return new FutureCallback<PriceInfo>() {
            @Override
            public void onSuccess(PriceInfo priceInfo) {
                // An effective price of exactly zero shows "free", and the per-minute text is left
                // unset.
                if (priceInfo.effectivePrice == 0) {
                    callCost.setText(R.string.free);
                }
                else {
                    // The multi-flow sections use the rounded format. The single-flow price below
                    // uses the unrounded formatCurrency.
                    final String callCostText = CurrencyUtils.formatCurrencyRounded(priceInfo.effectivePrice,
                            userPrimaryIso, conversionRate);
                    callCost.setText(callCostText);
                    final String ratesText = TaggerString.from(getString(R.string.calling_rate)).
                            with("amount", currencyUnit).format();
                    costPerMinute.setText(ratesText);
                }
            }

            @Override
            public void onFailure(Throwable thrown) {}
        };
    }

    private void loadSingleFlowPrice(PhoneNumber calledNumber, final String userPrimaryIso) {
        final float conversionRate = ServiceFactory.getKuberService().getConversionRate();

        Futures.addCallback(ServiceFactory.getAtroposService().checkFirstCall(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean hasFreeMinute) {
                // The first-call-free callout and the struck-through price appear when
                // checkFreeMinute resolves to false. Unboxing throws if the future yields null.
                if (!hasFreeMinute) {
                    // Show a subtle text callout saying 1st call is free
                    firstCallFreeText.setVisibility(View.VISIBLE);
                    // Show the price with a strikethrough
                    singleFlowCallCost.setBackgroundResource(R.drawable.rates_cancelled);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        }, ExecutorUtils.ui);

        // This runs in parallel with the free-minute check. The two callbacks write to the same
        // view independently: one sets its text, the other its background.
        Futures.addCallback(conManService.getPrice(calledNumber, callFlows.get(0)), new FutureCallback<PriceInfo>() {
            @Override
            public void onSuccess(PriceInfo priceInfo) {
                final String callCostText = CurrencyUtils.formatCurrency(
                        priceInfo.effectivePrice,
                        userPrimaryIso,
                        conversionRate);
                singleFlowCallCost.setText(callCostText);
            }

            @Override
            public void onFailure(Throwable thrown) {}
        }, ExecutorUtils.ui);
    }

    private void setupClickListeners(final ContactItem contactItem) {
        if (isSingleCallFlow) {
            ringoCallButton.setOnClickListener(view -> onFirstFlowClicked(contactItem, view));
        }
        else {
            ringoCallSection.setOnClickListener(view -> onCallOutClicked(contactItem, view));
            callBackSection.setOnClickListener(view -> onCallBackClicked(contactItem, view));
            wifiCallSection.setOnClickListener(view -> onVoipClicked(contactItem, view));
        }
    }

    /**
     * Only used in single-flow mode, where callFlows holds exactly one entry. Any other flow type
     * is ignored.
     */
    final void onFirstFlowClicked(ContactItem contactItem, View view) {
        CallFlowType firstFlow = callFlows.get(0);
        switch (firstFlow) {
            case CALL_OUT:
                startRingoCall(contactItem, false);
                break;
            case CALL_BACK:
                startRingoCall(contactItem, true);
                break;
            case VOIP_OUT:
                startVoipCall(contactItem);
                break;
        }
    }

    final void onCallOutClicked(ContactItem contactItem, View view) {
        startRingoCall(contactItem, false);
    }

    private void onCallBackClicked(ContactItem contactItem, View view) {
        startRingoCall(contactItem, true);
    }

    private void onVoipClicked(ContactItem contactItem, View view) {
        startVoipCall(contactItem);
    }

    /**
     * The intercept already served as the confirmation, so the first-call popup is bypassed.
     * Analytics are attributed to "client_intercept".
     */
    private void startRingoCall(ContactItem contactItem, boolean isCallBack) {
        final Intent ringoCallIntent = new Intent(CallInterceptActivity.this, RingoCallInitiatorActivity.class);
        ringoCallIntent.putExtra("contact_item", contactItem);
        ringoCallIntent.putExtra("bypass_first_call_popup", true);
        ringoCallIntent.putExtra("analytics_category",
                "client_intercept");
        ringoCallIntent.putExtra("is_callback", isCallBack);
        startActivity(ringoCallIntent);
        trackCallInitiation(isCallBack ? "callBack" : "callOut");
        finish();
    }

    private void trackCallInitiation(String callFlow) {
        CallInitiationAnalyticsUtil.reportCallInitiated(
                "intercept", callFlow, isDomesticCall,
                activeNumber, calledNumber);
    }

    private void startVoipCall(ContactItem contactItem) {
        final Intent voipCallIntent = new Intent(CallInterceptActivity.this, VoipCallInitiatorActivity.class);
        voipCallIntent.putExtra("contact_item", contactItem);
        startActivity(voipCallIntent);
        trackCallInitiation("voipOut");
        finish();
    }

    private View.OnClickListener createSkipListener(final String dialledNumber,
                                                    final PhoneNumber calledNumber) {
        return view -> onSkipClicked(calledNumber, dialledNumber, view);
    }

    /**
     * The number is marked as bypassed before it is redialled, so the outgoing call is not
     * intercepted again.
     */
    final void onSkipClicked(PhoneNumber number, String dialledNumber, View view) {
        trackSkip("call_intercept_cancelled", number);
        WiccaLogger.debug(LOG_TAG, "Skip clicked");
        ServiceFactory.getCallInterceptService().interceptNumber(number);
        dialNumber(dialledNumber);
    }

    private void dialNumber(String dialledNumber) {
        WiccaLogger.debug(LOG_TAG, "Calling : " + dialledNumber);
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        // NEW_TASK lets the dialer start outside this activity's task, which finishes right away.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse("tel:" + dialledNumber));
        startActivity(callIntent);
        finish();
    }

    /**
     * Wi-Fi, 4G, 3G or HSPA+ count as fast. Any other mobile type, or no connection, counts as
     * slow.
     */
    private boolean hasFastConnection() {
        final NetworkInfo networkInfo = NetworkUtils.getInstance(this).getNetworkInfo();

        final boolean isWifiEnabled = networkInfo.getConnectionType() == NetworkConnectionType.WIFI;

        final MobileNetworkConnectionType mobileEnabled = networkInfo.getMobileConnectionType();
        final boolean is4GEnabled = mobileEnabled == MobileNetworkConnectionType.FOUR_G;
        final boolean is3GEnabled = mobileEnabled == MobileNetworkConnectionType.THREE_G ||
                mobileEnabled == MobileNetworkConnectionType.HSPAP;

        return isWifiEnabled || is4GEnabled || is3GEnabled;
    }

    private static void trackSkip(String action, PhoneNumber phoneNumber) {
        final String userRegion = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        final String calledRegion = PhoneNumberBoilingUtils.getRegionCode(phoneNumber, userRegion);
        // The label joins the two regions with an underscore, for example a user in "IN" calling
        // "US" gives "IN_US".
        final String label = userRegion + "_" + calledRegion;
        AnalyticsTracker.getInstance().trackEventWithLabel(
                "client_intercept", action, label);
    }
}
