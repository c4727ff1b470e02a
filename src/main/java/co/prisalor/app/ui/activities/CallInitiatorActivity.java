/*
 * Walks the user through a chain of prompts before one call, then places it either by dialing a
 * locally mapped number or by requesting a callback. onReady reads the intent and the current
 * call-flow type, and control then passes from the roaming warning to the first-call charges
 * popup, then the better-slab promo popup, and finally to fetchMappingAndCall (CALL_OUT) or
 * requestCallback. The cancel paths of those prompts set RESULT_CANCELED and finish, so the call
 * step is reached only when the user continues through every prompt that appears. Flags kept in
 * key-value stores decide whether the first-call and slab popups return on later calls. The last
 * callback's expiry time is also stored, for the "already in progress" dialog. Outcomes are
 * reported to the Medusa tracker, the analytics tracker and ad conversion loggers.
 */
package co.prisalor.app.ui.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.CallDialHelper;
import co.prisalor.app.atropos.AtroposService;
import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.conman.CallFlowType;
import co.prisalor.app.conman.PriceSlab;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.atropos.AtroposClient;
import co.prisalor.atropos.exceptions.CallInProgressException;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.atropos.exceptions.RouteNotSupportedException;
import co.prisalor.config.AppConfig;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.ui.UiUtils;

import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The target comes from the intent: CONTACT_ID if present, otherwise NUMBER. Any dialog dismissal
 * that ends the flow also finishes this screen.
 */
public class CallInitiatorActivity extends BaseActivity {
    /**
     * Long extra naming a stored contact; when present it wins over NUMBER and the contact's saved
     * number is used.
     */
    public static final String CONTACT_ID = "contact_id";
    /**
     * Raw number string, read only when CONTACT_ID is absent and parsed with PhoneNumber.from.
     */
    public static final String NUMBER = "number";
    /**
     * Used as the event category by reportAnalytic, reportCallInitFailure and the mapping-timeout
     * report; the timeout report is skipped when it is null.
     */
    public static final String ANALYTICS_CATEGORY = "analytics_category";
    /**
     * When true, callWithFirstCallPopup acts as if the first-call popup had already been
     * acknowledged.
     */
    public static final String BYPASS_FIRST_CALL_POPUP = "bypass_first_call_popup";
    private static final String HAS_DISPLAYED_FIRST_CALL_POPUP_KEY = "has_displayed_first_call_pop_up";
    /**
     * Absolute epoch milliseconds at which the last successful callback request expires, read back
     * by showCallAlreadyInProgressError.
     */
    private static final String LAST_CALL_EXPIRY_TIME_KEY = "last_call_expiry_time";
    /**
     * Key of a JSON set of "region_numberType" group ids, stored under STORE_NAME, for which the
     * slab promo has already been shown.
     */
    private static final String PRICE_POPUP_SHOWN_GROUP_IDS_KEY = "price_popup_shown_group_ids";
    private static final String STORE_NAME = "call_initiator";
    /**
     * Seconds allowed for the mapping lookup before its future fails with TimeoutException.
     */
    private static final int CONFUNDO_TIMEOUT = 10;
    private static final String LOG_TAG = CallInitiatorActivity.class.getSimpleName();
    private String _analyticsCategory;
    /**
     * Set when the first-call popup is shown during this run; callWithSlabPromoPopup then skips
     * the promo, so the two pricing popups never follow each other.
     */
    private boolean _shownFirstCallPopup = false;
    /**
     * Progress dialog of the mapping path, dismissed in onMappingSuccess or onMappingFailure.
     */
    private ProgressDialog _progressDialog;
    /**
     * Call-placed dialog from the last successful callback request; the callback-received handler
     * dismisses it when it is not null.
     */
    private Dialog _dialog;
    private KeyValueStore _store;
    /**
     * Read once in onReady; CALL_OUT leads to number mapping and dialing, and any other value
     * leads to a callback request.
     */
    private CallFlowType _callFlowType;
    /**
     * Held so that a new attempt and onDestroy can take it off the service, which outlives this
     * screen.
     */
    private EventHandler<Void> _callbackReceivedHandler;

    @Override
    protected void onDestroy() {
        // Unregisters before the screen goes away so the service no longer calls back into a
        // destroyed activity.
        ServiceFactory.getAtroposService().callbackReceivedEvent.removeEventHandler(_callbackReceivedHandler);
        super.onDestroy();
    }

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        _store = KVStoreManager.getCallInitatorStore();
        _analyticsCategory = getIntent().getStringExtra(ANALYTICS_CATEGORY);
        // The flow type is captured here and reused by every later branch, so a change in the
        // service during the prompts has no effect on this screen.
        _callFlowType = ServiceFactory.getNewConManService().getCallFlowType();
        callWithRoamingPopup();
    }

    private void callWithRoamingPopup() {
        // Only international roaming raises the warning; otherwise the chain moves straight to the
        // first-call step.
        if (ServiceFactory.getRoamingWarnService().isInternationalRoaming()) {
            WiccaLogger.logE(LOG_TAG, "Device is in international Roaming.");
            AlertDialog dialog = new AlertDialog.Builder(CallInitiatorActivity.this)
                    .setTitle(R.string.warning_roaming_title)
                    .setMessage(R.string.warning_roaming)
                    .setPositiveButton(R.string.cancel_call, (dialoginterface, i) -> {
                        dialoginterface.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setNeutralButton(R.string.continue_call, (dialoginterface, i) -> {
                        dialoginterface.dismiss();
                        callWithFirstCallPopup();
                    })
                    .show();

            // Back or an outside tap is handled like the cancel button: the screen closes with
            // RESULT_CANCELED.
            dialog.setOnCancelListener(dialoginterface -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            // Theming is applied to the dialog returned by show().
            int themeColor = getResources().getColor(R.color.theme_color);
            UiUtils.themeAlertDialog(dialog, themeColor);
        } else {
            callWithFirstCallPopup();
        }
    }

    private void callWithFirstCallPopup() {
        _analyticsCategory = getIntent().getStringExtra(ANALYTICS_CATEGORY);
        // True when either the stored flag is set or the caller passed the bypass extra, e.g. a
        // stored false with a bypass of true still skips the popup.
        final boolean hasDisplayedFirstCallPopUp = KVStoreManager.getDefaultStore().getBoolean(HAS_DISPLAYED_FIRST_CALL_POPUP_KEY) ||
                getIntent().getBooleanExtra(BYPASS_FIRST_CALL_POPUP, false);

        boolean isContact = getIntent().hasExtra(CallInitiatorActivity.CONTACT_ID);
        // In the callback flow the first-call popup is never shown, whatever the stored flag says.
        final boolean isCallBack = _callFlowType == CallFlowType.CALL_BACK;
        if (isContact) {

            // The -1 default is not reached in practice because hasExtra was checked first.
            long contactId = getIntent().getLongExtra(CallInitiatorActivity.CONTACT_ID, -1);
            // The contact is loaded asynchronously; the branch taken depends on the result
            // delivered to onSuccess.
            ModuleFactory.getContactsStoreModule().get(contactId, new ICallback<Contact, Void>() {
                @Override
                public void onSuccess(Contact contact) {
                    if (isCallBack) {
                        callWithSlabPromoPopup(contact.getName(), contact.getSavedNumber());
                    } else if (hasDisplayedFirstCallPopUp) {
                        callWithSlabPromoPopup(contact.getName(), contact.getSavedNumber());
                    } else {
                        displayFirstCallPopUp(contact);
                    }
                }
            });
        } else {
            // A plain number has no name, so null is passed on as the name and the call-placed
            // dialog later hides the name row.
            String number = getIntent().getStringExtra(CallInitiatorActivity.NUMBER);
            PhoneNumber phoneNumber = PhoneNumber.from(number);

            if (isCallBack) {
                callWithSlabPromoPopup(null, phoneNumber);
            } else if (hasDisplayedFirstCallPopUp) {
                callWithSlabPromoPopup(null, phoneNumber);
            } else {
                displayFirstCallPopUp(phoneNumber);
            }
        }
    }

    private void callWithSlabPromoPopup(String name, final PhoneNumber phoneNumber) {
        final PriceSlab slab = ServiceFactory.getNewConManService().getPriceSlab();
        final String groupId = getGroupIdFor(phoneNumber);
        // The promo is skipped when no PLATINUM slab is offered, the slab is unknown, the user is
        // already on PLATINUM, this number's group was shown before, or the first-call popup
        // appeared this run. For example, a non-platinum user calling a group for the first time
        // sees the promo.
        final boolean skipPopup = !PriceSlab.PLATINUM.isPresent || slab == null || slab == PriceSlab.PLATINUM ||
                hasAlreadyShownSlabPopupFor(groupId) || _shownFirstCallPopup;

        if (skipPopup) {
            if (_callFlowType == CallFlowType.CALL_OUT) {
                fetchMappingAndCall(phoneNumber);
            } else {
                requestCallback(name, phoneNumber);
            }
        } else {
            // The region is derived with the unknown region "ZZ", so the country name in the title
            // comes from the number's own country code.
            String countryIso = getRegionFromNumber(phoneNumber);
            displayBetterSlabPopup(countryIso, name, phoneNumber);
            // The group is marked as soon as the promo is shown, before the user answers, so
            // cancelling still counts as shown.
            markSlabPopupShownFor(groupId);
        }
    }

    /**
     * Builds an id from the region code and the libphonenumber number type, e.g. "GB" and MOBILE
     * give "GB_MOBILE". A parse failure is logged and gives null.
     */
    private String getGroupIdFor(PhoneNumber phoneNumber) {
        try {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            // Parsing with libphonenumber's unknown region "ZZ" succeeds only when the string
            // carries its own country code.
            Phonenumber.PhoneNumber libPhoneNumber = phoneNumberUtil.parse(phoneNumber.toE164(), "ZZ");
            String countryIso = phoneNumberUtil.getRegionCodeForNumber(libPhoneNumber);
            PhoneNumberUtil.PhoneNumberType numberType = phoneNumberUtil.getNumberType(libPhoneNumber);
            return countryIso + "_" + numberType;
        } catch (NumberParseException e) {
            WiccaLogger.logE(LOG_TAG, e);
            return null;
        }
    }

    private boolean hasAlreadyShownSlabPopupFor(String groupId) {
        // Each call opens its own JsonKVStore on STORE_NAME; the TypeToken carries the generic
        // Set<String> type, which erasure would otherwise lose during JSON decoding.
        final JsonKVStore kvStore = new JsonKVStore(CallInitiatorActivity.this, STORE_NAME);
        Type setOfStringsType = new TypeToken<Set<String>>() {
        }.getType();
        final Set<String> groupIds = kvStore.getObject(PRICE_POPUP_SHOWN_GROUP_IDS_KEY, setOfStringsType);
        // An absent set means no group has been shown yet.
        return groupIds != null && groupIds.contains(groupId);
    }

    private void markSlabPopupShownFor(String groupId) {
        final JsonKVStore kvStore = new JsonKVStore(CallInitiatorActivity.this, STORE_NAME);
        Type setOfStringsType = new TypeToken<Set<String>>() {
        }.getType();

        Set<String> groupIds = kvStore.getObject(PRICE_POPUP_SHOWN_GROUP_IDS_KEY, setOfStringsType);
        // The first mark starts an empty set.
        if (groupIds == null) groupIds = new HashSet<String>();
        groupIds.add(groupId);
        // The whole set is written back under the same key, replacing the earlier value.
        kvStore.putObject(PRICE_POPUP_SHOWN_GROUP_IDS_KEY, groupIds);
    }

    private void displayProgressDialog() {
        _progressDialog = new ProgressDialog(CallInitiatorActivity.this);
        _progressDialog.setTitle(getString(R.string.please_wait));
        _progressDialog.setMessage(getString(R.string.mapping_to_local_number));
        // Not cancelable, so back cannot dismiss it while the mapping is pending; only the success
        // or failure handlers remove it.
        _progressDialog.setCancelable(false);
        _progressDialog.show();
        int themeColor = getResources().getColor(R.color.theme_color);
        UiUtils.themeAlertDialog(_progressDialog, themeColor);
    }

    private void fetchMappingAndCall(final PhoneNumber phoneNumber) {
        displayProgressDialog();
        ConfundoService confundoService = ServiceFactory.getNewConfundoService();
        ListenableFuture<PhoneNumber> future = confundoService.getMappedNumber(phoneNumber);
        // Wraps the lookup so that, after CONFUNDO_TIMEOUT seconds, onFailure receives a
        // TimeoutException.
        future = FutureUtils.makeTimeoutFuture(future, CONFUNDO_TIMEOUT, TimeUnit.SECONDS);
        final long requestTime = System.currentTimeMillis();
        Futures.addCallback(future, new FutureCallback<PhoneNumber>() {
            @Override
            public void onSuccess(PhoneNumber mappedNumber) {
                long timeInterval = System.currentTimeMillis() - requestTime;
                // The mapping path always reports flow "default" and connection type "door".
                reportCallInitiationToMedusa(timeInterval, "success", "success", "default", "door");
                onMappingSuccess(phoneNumber, mappedNumber);
            }

            @Override
            public void onFailure(Throwable t) {
                long timeInterval = System.currentTimeMillis() - requestTime;
                String description = "other";
                if (t instanceof TimeoutException) {
                    description = "timeout";
                    // A timeout reports Integer.MAX_VALUE instead of the elapsed time, which sets
                    // timeouts apart from slow successes in the latency data.
                    timeInterval = Integer.MAX_VALUE;
                }
                reportCallInitiationToMedusa(timeInterval, "failure", description, "default", "door");
                onMappingFailure(t, phoneNumber);
            }
        }, ExecutorUtils.ui);
    }

    private void requestCallback(String name, PhoneNumber number) {
        WiccaLogger.logD(LOG_TAG, "Initiating call : " + number);
        // The attempt, the recents entry and the initiation analytics are recorded before the
        // connectivity check, so offline attempts are counted too.
        reportAnalytic("call_attempted", number);
        ServiceFactory.getRecentContactsService().addToRecents(number);
        reportAnalyticsForCallInitiation();

        final String connectionType;
        final SettableFuture<Void> callFuture = SettableFuture.create();
        // Offline, no request is sent; only failure reports and the no-internet dialog follow.
        if (NetworkUtils.getInstance(CallInitiatorActivity.this).isCurrentlyConnected()) {
            final ProgressDialog progressDialog = createAndDisplayProgressDialog();
            final long requestTime = System.currentTimeMillis();
            final AtroposService atroposService = ServiceFactory.getAtroposService();
            final ListenableFuture<AtroposClient.CallDetailsResponse> future;
            final String flow = "flipcall";
            // The door route is used when a pseudo connection already exists; otherwise the single
            // number is sent through proteus. The choice is also reported as the connection type.
            if (StreamClientUtils.getInstance().hasEstablishedPseudoConnection()) {
                future = atroposService.initiateCallThroughDoor(number);
                //Only door call has connection type called door.
                connectionType = "door";
            } else {
                future = atroposService.initiateCallThroughProteus(java.util.Collections.singletonList(number));
                connectionType = "proteus";
            }

            // Any handler from an earlier attempt on this screen is removed first, so only one
            // handler is registered per screen.
            atroposService.callbackReceivedEvent.removeEventHandler(_callbackReceivedHandler);
            // When the callback arrives, the dialogs are cleared and the request is cancelled. A
            // pending request then fails with CancellationException, which shows no dialog; a
            // finished request is not affected by cancel.
            _callbackReceivedHandler = o -> {
                UIUtils.dismissDialogSafely(progressDialog);
                if (_dialog != null) {
                    UIUtils.dismissDialogSafely(_dialog);
                }
                // This cancellation still reaches onFailure, where it is reported to Medusa with
                // the default description "other".
                future.cancel(true);
                if (!isFinishing()) {
                    finish();
                }
            };
            atroposService.callbackReceivedEvent.addEventHandler(_callbackReceivedHandler);

            Futures.addCallback(future, new FutureCallback<AtroposClient.CallDetailsResponse>() {
                @Override
                public void onSuccess(AtroposClient.CallDetailsResponse response) {
                    WiccaLogger.logD(LOG_TAG, "Call initiation successful");
                    long timeInterval = System.currentTimeMillis() - requestTime;
                    reportCallInitiationToMedusa(timeInterval, "success", "success", flow, connectionType);
                    reportAnalytic("call_initiated", number);
                    if (!isFinishing()) {
                        UIUtils.dismissDialogSafely(progressDialog);
                    }
                    // expiryTime is in seconds and is stored as an absolute time, e.g. 45 gives
                    // now plus 45000 ms.
                    long expiryTime = System.currentTimeMillis() + (response.expiryTime * 1000);
                    _store.putLong(LAST_CALL_EXPIRY_TIME_KEY, expiryTime);
                    // The dialog reference is kept so the callback-received handler can dismiss it
                    // later.
                    _dialog = showCallPlacedDialog(name, number, getFormattedTimeDuration(response.expiryTime));
                    callFuture.set(null);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    WiccaLogger.logE(LOG_TAG, "Call initiation failed : " + t.getMessage());

                    String description = "other";
                    long timeInterval = System.currentTimeMillis() - requestTime;

                    // Each known exception type has its own dialog and a Medusa description.
                    // Anything else, timeouts included, gets the retry dialog.
                    if (t instanceof InsufficientBalanceException) {
                        showLowBalanceErrorDialog();
                        description = "insufficient_balance";
                    } else if (t instanceof CallInProgressException) {
                        showCallAlreadyInProgressError();
                        description = "call_in_progress";
                    } else if (t instanceof RouteNotSupportedException) {
                        String title = getString(R.string.unsupported_destination_title);
                        String message = getString(R.string.unsupported_destination_message);
                        showDialog(title, message);
                        description = "unsupported_route";
                    } else if (t instanceof CancellationException) {
                        // A cancelled request shows no dialog
                    } else {
                        String title;
                        if (t instanceof TimeoutException) {
                            description = "timeout";
                            // As on the mapping path, a timeout replaces the elapsed time with
                            // Integer.MAX_VALUE and is also reported as a call_init_failed event.
                            timeInterval = Integer.MAX_VALUE;
                            reportCallInitFailure("client_timeout", number);
                            title = getString(R.string.call_request_timeout);
                        } else {
                            title = getString(R.string.call_request_failed);
                        }
                        String message = getString(R.string.call_request_failed_message);
                        showCallRequestFailedDialog(title, message);
                    }
                    reportCallInitiationToMedusa(timeInterval, "failure", description, flow, connectionType);
                    callFuture.setException(t);
                }
            }, ExecutorUtils.ui);
        } else {
            WiccaLogger.logE(LOG_TAG, "No internet connection available");
            reportCallInitFailure("client_no_internet", number);
            // No request was made, so the latency is Integer.MAX_VALUE and flow and connection
            // type are fixed values.
            reportCallInitiationToMedusa(Integer.MAX_VALUE, "failure", "no_internet", "flipcall", "door");
            showInternetUnavailableDialog();
        }
    }

    /**
     * A plain number shows its own string form where a contact's name would appear.
     */
    private void displayFirstCallPopUp(final PhoneNumber number) {
        displayFirstCallPopUp(number.toString(), number);
    }

    private void displayFirstCallPopUp(final Contact contact) {
        displayFirstCallPopUp(contact.getName(), contact.getSavedNumber());
    }

    private void displayFirstCallPopUp(final String name, final PhoneNumber number) {
        _shownFirstCallPopup = true;
        final View view = LayoutInflater.from(CallInitiatorActivity.this).inflate(R.layout.first_call_popup, null);
        CheckBox dontShowCheckBox = (CheckBox) view.findViewById(R.id.dont_show_checkbox);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.call_charges)
                .setPositiveButton(R.string.i_understand, (dialog, which) -> {
                    // The checkbox state is saved on every confirmation; true hides the popup on
                    // later calls and false keeps it.
                    boolean checked = dontShowCheckBox.isChecked();
                    KVStoreManager.getDefaultStore().putBoolean(HAS_DISPLAYED_FIRST_CALL_POPUP_KEY, checked);
                    callWithSlabPromoPopup(name, number);
                })
                .setNegativeButton(R.string.cancel_call, (dialoginterface, i) -> dialoginterface.cancel())
                .setOnCancelListener(dialog -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
        int themeColor = getResources().getColor(R.color.theme_color);
        UiUtils.themeAlertDialog(alertDialog, themeColor);
        // An outside tap also cancels, with the same closing result.
        alertDialog.setCanceledOnTouchOutside(true);
    }

    private void displayBetterSlabPopup(String countryIso, final String name, final PhoneNumber number) {
        final String country = UiUtils.getCountryNameFromIsoCode(countryIso);
        final String title = getString(R.string.better_slab_title);
        final String message = getString(R.string.better_slab_message);
        final String goPlatinumLabel = getString(R.string.go_to_slab);

        // The resource strings hold named placeholders that TaggerString fills: "country" in the
        // title and "slab" in the message and the button label.
        final String updatedTitle = TaggerString.from(title).with("country", country).format();
        final String updatedMessage = TaggerString.from(message).with("slab", getString(PriceSlab.PLATINUM.string)).format();
        final String formatedGoPlatinum = TaggerString.from(goPlatinumLabel).with("slab", getString(PriceSlab.PLATINUM.string)).format();

        AlertDialog alertDialog = new AlertDialog.Builder(CallInitiatorActivity.this)
                .setTitle(updatedTitle)
                .setMessage(updatedMessage)
                .setPositiveButton(formatedGoPlatinum, (dialog, which) -> {
                    // cancel() runs the cancel listener, which sets RESULT_CANCELED and finishes;
                    // showPaymentScreen then starts the payment screen.
                    dialog.cancel();
                    showPaymentScreen();
                })
                .setNegativeButton(R.string.continue_to_call, (dialog, which) -> {
                    dialog.dismiss();
                    // Continuing reports the number to the con-man service, then takes the same
                    // call branch as the skip path in callWithSlabPromoPopup.
                    ServiceFactory.getNewConManService().sendDiscountedRatesForPriceGroup(number);
                    if (_callFlowType == CallFlowType.CALL_OUT) {
                        fetchMappingAndCall(number);
                    } else {
                        requestCallback(name, number);
                    }

                })
                .setOnCancelListener(dialog -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
        int themeColor = getResources().getColor(R.color.theme_color);
        UiUtils.themeAlertDialog(alertDialog, themeColor);
    }

    private void showPaymentScreen() {
        Intent intent = new Intent(this, PaymentActivity.class);
        startActivity(intent);
        // Going to payment counts as not placing the call, so the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onMappingSuccess(PhoneNumber savedNumber, PhoneNumber mappedNumber) {
        UIUtils.dismissDialogSafely(_progressDialog);
        // The mapped number is dialed, but the number the user chose is the one added to recents.
        CallDialHelper.dialNumber(this, mappedNumber);
        ServiceFactory.getRecentContactsService().addToRecents(savedNumber);
        AnalyticsTracker.getInstance().sendEvent("client_calling", "dialer_call_initiated");
        reportAnalyticsForCallInitiation();
        // This is the only path in this screen that returns RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void onMappingFailure(Throwable t, PhoneNumber number) {
        if (t instanceof TimeoutException) {
            // Only timeouts send the extra timeout analytics; every failure gets the error dialog.
            reportAnalyticsForTimeout(number);
        }
        WiccaLogger.logE(LOG_TAG, "Mapping failed. Reason : " + t + ", for number:" + number);
        UIUtils.dismissDialogSafely(_progressDialog);
        if (!isFinishing()) {
            final AlertDialog alertDialog = ErrorStatesManager.displayMappingNumberError(CallInitiatorActivity.this);
            // Closing the mapping error dialog by any means ends the screen with RESULT_CANCELED.
            alertDialog.setOnDismissListener(dialog -> {
                setResult(RESULT_CANCELED);
                finish();
            });
        }
    }

    private void reportAnalyticsForCallInitiation() {
        // The online state is read again at reporting time and sent as the event label.
        String connectionState = NetworkUtils.getInstance(CallInitiatorActivity.this).isCurrentlyConnected() ? "client_online" : "client_not_online";
        AnalyticsTracker.getInstance().sendEvent("client_calling", "call_initiated", connectionState);

        final KeyValueStore adTrackingStore = KVStoreManager.getEventTrackingStore();
        // The Facebook event is sent once per install, guarded by the reported_fb_first_call flag
        // in the event tracking store.
        if (!adTrackingStore.getBoolean("reported_fb_first_call")){
            final String appId = AppConfig.getProperty("facebook.app_id");
            final AppEventsLogger eventsLogger = AppEventsLogger.newLogger(CallInitiatorActivity.this, appId);
            final int DUMMY_VALUE = 1;
            eventsLogger.logEvent("fb_mobile_spent_credits", DUMMY_VALUE);
            adTrackingStore.putBoolean("reported_fb_first_call", true);
        }

        // The AdWords conversion is reported on every initiation, with no guard.
        AdWordsConversionReporter.reportWithConversionId(this.getApplicationContext(),
                AppConfig.getProperty("adwords.conversion_id"), "CONVERSION_LABEL_PLACEHOLDER", "0", false);
    }

    private void reportAnalyticsForTimeout(PhoneNumber number) {
        AnalyticsTracker.getInstance().sendEvent("client_to_confundo", "add_number_failed", "timeout");
        if (_analyticsCategory != null) {
            // The label combines the profile country and the destination region, e.g. "IN_US"; a
            // region that cannot be parsed appears as "null".
            String sourceCountry = ServiceFactory.getZeusService().getUserProfile().getIsoCountry();
            String destinationCountry = getRegionFromNumber(number);
            String label = sourceCountry + "_" + destinationCountry;
            AnalyticsTracker.getInstance().sendEvent(_analyticsCategory, "mapping_timeout", label);
        }
    }

    private static String getRegionFromNumber(PhoneNumber number) {
        // With "ZZ" the region comes only from the number's own country code; null is returned
        // when parsing fails.
        return getRegionCodeForNumber(number, "ZZ");
    }

    /**
     * Returns null without showing anything when the screen is finishing, which is why callers
     * check _dialog for null.
     */
    private Dialog showCallPlacedDialog(String name, PhoneNumber number, String timeDuration) {
        AlertDialog alertDialog = null;
        if (!isFinishing()) {
            WiccaLogger.logD(LOG_TAG, "Showing call-request placed dialog");
            View view = getLayoutInflater().inflate(R.layout.call_request_placed_dialog, null);
            TextView contactNameTextView = (TextView) view.findViewById(R.id.contact_name);
            TextView phoneNumberTextView = (TextView) view.findViewById(R.id.contact_number);
            TextView timeDurationTextView = (TextView) view.findViewById(R.id.call_back_text);

            // A null name, as for a plain number, hides the name row instead of leaving it blank.
            if (name != null) {
                contactNameTextView.setText(name);
            } else {
                contactNameTextView.setVisibility(View.GONE);
            }

            phoneNumberTextView.setText(number.toString());
            String formattedTimeDuration = getString(R.string.call_back_message);
            formattedTimeDuration = TaggerString.from(formattedTimeDuration).with("time_duration", timeDuration).format();
            // The message goes through Html.fromHtml so markup in the string resource is rendered.
            timeDurationTextView.setText(Html.fromHtml(formattedTimeDuration));

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.ok, (dialog, i) -> dialog.dismiss())
                    .setView(view);

            alertDialog = builder.show();
            // Dismissing this dialog in any way closes the screen.
            alertDialog.setOnDismissListener(dialogInterface -> finish());
        }
        return alertDialog;
    }

    private ProgressDialog createAndDisplayProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(CallInitiatorActivity.this);
        progressDialog.setMessage(getString(R.string.placing_call_request));
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    private String getFormattedTimeDuration(int expiryTime) {
        String timeDuration;
        // Under 50 seconds the value is rounded up to a multiple of ten, unless it is exactly 1.
        // From 50 on it is shown in whole minutes, rounded up.
        if (expiryTime < 50) {
            if (expiryTime == 1) {
                timeDuration = getString(R.string.one_second);
            } else {
                String timeDurationInSeconds = getString(R.string.time_duration_in_seconds);
                // Examples: 23 becomes 23 + (10 - 3) = 30, while 40 stays 40.
                int roundOffExpiryTime = (expiryTime % 10 == 0) ? expiryTime : expiryTime + (10 - expiryTime % 10);
                timeDuration = replaceTimeDuration(String.valueOf(roundOffExpiryTime), timeDurationInSeconds);
            }
        } else {
            // Examples: 50 and 60 give 1 (the "one minute" text), 61 gives 2 and 125 gives 3.
            int minutes = (int) Math.ceil((double) expiryTime / 60);
            if (minutes == 1) {
                timeDuration = getString(R.string.one_minute);
            } else {
                String timeDurationInMinutes = getString(R.string.time_duration_in_minutes);
                timeDuration = replaceTimeDuration(String.valueOf(minutes), timeDurationInMinutes);
            }
        }
        return timeDuration;
    }

    private static String replaceTimeDuration(String timeDuration, String string) {
        return TaggerString.from(string).with("time_duration", timeDuration).format();
    }

    private void showDialog(String title, String message) {
        // An icon of 0 gives AlertDialog no icon.
        showDialog(title, message, 0);
    }


    private void showDialog(String title, String message, int alertIcon) {
        if (!isFinishing()) {
            WiccaLogger.logD(LOG_TAG, "Showing dialog : " + message);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    })
                    .setIcon(alertIcon)
                    .show();
            // Any dismissal, including OK, finishes the screen.
            alertDialog.setOnDismissListener(dialogInterface -> finish());
            UiUtils.themeAlertDialog(alertDialog, getResources().getColor(R.color.theme_color));
        }
    }

    private void showCallRequestFailedDialog(String title, String message) {
        if (!isFinishing()) {
            WiccaLogger.logD(LOG_TAG, "Showing dialog : " + message);
            AlertDialog alertDialog = new AlertDialog.Builder(CallInitiatorActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.try_again, (dialog, which) -> {
                        // Retrying finishes this screen and restarts it with the same intent, so
                        // the whole prompt chain runs again from onReady.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                    .show();

            // Cancel, back and the retry path all dismiss the dialog, so each of them also
            // finishes the screen.
            alertDialog.setOnDismissListener(dialogInterface -> finish());
            UiUtils.themeAlertDialog(alertDialog, getResources().getColor(R.color.theme_color));
        }
    }


    private void showInternetUnavailableDialog() {
        if (!isFinishing()) {
            WiccaLogger.logD(LOG_TAG, "Showing dialog : Ringo requires internet");
            AlertDialog alertDialog = new AlertDialog.Builder(CallInitiatorActivity.this)
                    .setTitle(R.string.no_internet_detected)
                    .setMessage(R.string.ringo_requires_internet)
                    .setPositiveButton(R.string.try_again, (dialog, which) -> {
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .show();
            // Here a cancel listener finishes the screen; the retry path finishes the screen on
            // its own.
            alertDialog.setOnCancelListener(dialoginterface -> finish());
            // An outside tap cancels, which finishes the screen.
            alertDialog.setCanceledOnTouchOutside(true);
            UiUtils.themeAlertDialog(alertDialog, getResources().getColor(R.color.theme_color));
        }
    }

    private void showLowBalanceErrorDialog() {
        WiccaLogger.logD(LOG_TAG, "Showing low balance error dialog");
        String title = getString(R.string.insufficient_balance_error);
        String message = getString(R.string.insufficient_balance_error_description);
        showErrorDialog(title, message);
    }

    private void showErrorDialog(String title, String message) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(CallInitiatorActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.buy_credits, (dialog, which) -> {
                        Intent intent = new Intent(this, PaymentActivity.class);
                        startActivity(intent);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                    .show();

            alertDialog.setOnDismissListener(dialogInterface -> finish());
            UiUtils.themeAlertDialog(alertDialog, getResources().getColor(R.color.theme_color));
        }
    }

    private void showCallAlreadyInProgressError() {
        long expiryTimeStamp = _store.getLong(LAST_CALL_EXPIRY_TIME_KEY);
        // Seconds left until the stored expiry, e.g. an expiry 95000 ms ahead gives 95, which
        // formats as 2 minutes.
        int expiryTime = (int) ((expiryTimeStamp - System.currentTimeMillis()) / 1000);

        // A wait time that has already passed falls back to a generic failure dialog and a fatal
        // log entry.
        if (expiryTime > 0) {
            String title = getString(R.string.call_request_already_in_progress_title);
            String message = getString(R.string.call_request_already_in_progress_message);
            String timeDurationString = getFormattedTimeDuration(expiryTime);
            // The formatted duration fills the "time_duration" placeholder of the message.
            String formattedMessage = replaceTimeDuration(timeDurationString, message);
            showDialog(title, formattedMessage, R.drawable.ic_title_error);
        } else {
            WiccaLogger.logFatal(LOG_TAG, "Wait-time over!");
            String title = getString(R.string.call_request_failed);
            String message = getString(R.string.unable_to_process_request);
            showDialog(title, message, R.drawable.ic_title_error);
        }
    }
    private void reportAnalytic(String action, PhoneNumber number) {
        WiccaLogger.logD(LOG_TAG, "Reporting analytic : " + action);
        String sourceCountry = ServiceFactory.getZeusService().getUserProfile().getIsoCountry();
        // The profile country is passed as the region argument, where getRegionFromNumber passes
        // "ZZ" instead.
        String destinationCountry = getRegionCodeForNumber(number, sourceCountry);
        String label = sourceCountry + "_" + destinationCountry;
        AnalyticsTracker.getInstance().sendEvent(_analyticsCategory, action, label);
    }

    private void reportCallInitFailure(String label, PhoneNumber destinationNumber) {
        WiccaLogger.logD(LOG_TAG, "Reporting call_init_failed: " + label);
        String sourceCountry = ServiceFactory.getZeusService().getUserProfile().getIsoCountry();
        // Custom properties carry the failure label and the source and destination countries as
        // el, cd3 and cd4.
        AnalyticsEvent event = new AnalyticsEvent(_analyticsCategory, "call_init_failed")
                .addCustomProperty("el", label)
                .addCustomProperty("cd3", sourceCountry)
                .addCustomProperty("cd4", getRegionCodeForNumber(destinationNumber, sourceCountry));
        MedusaAnalyticsTracker.getInstance().sendEvent(event);
    }

    /**
     * A parse failure is swallowed and gives null, which callers place into labels as is.
     */
    private static String getRegionCodeForNumber(PhoneNumber number, String sourceCountry) {
        String destinationCountry = null;
        try {
            Phonenumber.PhoneNumber libPhoneNumber =
                    PhoneNumberBoilingUtils.convertToLibPhoneNumber(number, sourceCountry);
            destinationCountry = PhoneNumberUtil.getInstance().getRegionCodeForNumber(libPhoneNumber);
        } catch (NumberParseException ignored) {
        }
        return destinationCountry;
    }

    /**
     * Every call-initiation outcome is sent as a "call_init" responsiveness event with its latency
     * and four properties.
     */
    private void reportCallInitiationToMedusa(long timeInterval, String status, String description, String flow, String connectionType) {
        ResponsivenessEvent event = new ResponsivenessEvent("call_init", timeInterval)
                .addCustomProperty("status", status)
                .addCustomProperty("status_desc", description)
                .addCustomProperty("connection_type", connectionType)
                .addCustomProperty("flow", flow);
        MedusaAnalyticsTracker.getInstance().sendEvent(event);
    }
}
