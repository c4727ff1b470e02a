/*
 * Runs a phone dial pad. Key, backspace and plus handlers edit the number in phoneNumberView, and
 * each text change reruns updateCallState. That method parses the number against the profile's
 * active country, enables the call button and, for numbers treated as international, shows flag,
 * country name, line icon and possibly a price. dialNumber repeats the parse, either shows an
 * error dialog or looks up a contact and starts CallInitiatorActivity for a result, and clears the
 * number on success. The balance title is refreshed while the fragment is resumed, and a callback
 * event clears the number; each handler is added and removed in paired lifecycle methods.
 */
package co.prisalor.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.callinterceptor.CallInterceptService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.app.conman.PriceView;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.app.utils.province_data.ProvinceCheckService;
import co.prisalor.app.utils.province_data.ProvinceChecker;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.DtmfUtils;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class DialerFragment extends Fragment {

    private static final String LOG_TAG = DialerFragment.class.getSimpleName();
    /**
     * One shared generator for the class, created at class load on the DTMF stream at volume 70 of
     * ToneGenerator's 0 to 100 range.
     */
    private static final ToneGenerator TONE_GENERATOR = new ToneGenerator(AudioManager.STREAM_DTMF, 70);
    /**
     * Must match the request code passed to startActivityForResult in launchCall, which is the
     * literal 0.
     */
    private static final int CALL_REQUEST_CODE = 0;

    /**
     * Package-private so the generated injector can assign and null these fields; they are null
     * until ButterKnife.inject runs.
     */
    TextView countryNameView;
    EditText phoneNumberView;
    ImageView phoneIconView;
    ImageView flagView;
    ImageButton callButton;
    PriceView priceView;

    private MenuItem balanceMenuItem;
    /**
     * Kept in fields so the exact same handler objects can be removed later.
     */
    private EventHandler<Float> balanceUpdateHandler;
    private EventHandler<Void> callBackReceivedHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialer_fragment, container, false);
        // If the activity is finishing, the bare view is returned without binding fields or
        // registering handlers.
        if (getActivity().isFinishing()) {
            return view;
        }
        ButterKnife.inject(this, view);

        // Sets the initial button state from whatever text the field already holds; this needs the
        // fields bound just above.
        updateCallState();

        setHasOptionsMenu(true);

        // Created here but registered only in onResume and removed in onPause, so balance updates
        // arrive only while the fragment is resumed.
        balanceUpdateHandler = (EventHandler<Float>) newBalance -> {
            onBalanceChanged(newBalance);
        };
        callBackReceivedHandler = (EventHandler<Void>) v -> {
            onCallBackReceived(v);
        };
        // Registered for the whole view lifetime; onDestroyView removes it.
        ServiceFactory.getAtroposService().callbackReceivedEvent.addHandler(callBackReceivedHandler);

        // Hides the details regardless of what updateCallState chose, so the screen starts without
        // flag, country name, icon or price.
        setDetailsVisible(false);

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    /**
     * The new value is ignored; updateBalanceTitle rereads balance and rate itself, which lets one
     * handler serve both the balance and conversion-rate events.
     */
    private void onBalanceChanged(final Float newBalance) {
        updateBalanceTitle();
    }

    /**
     * Posted to the UI thread because the callback event may fire elsewhere and the EditText must
     * be changed on the UI thread.
     */
    private void onCallBackReceived(final Void v) {
        getActivity().runOnUiThread(() -> clearPhoneNumber());
    }

    /**
     * Clearing the text triggers the watcher, so the call button is disabled and the details
     * hidden as a side effect.
     */
    final void clearPhoneNumber() {
        phoneNumberView.setText("");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dialer_action_bar, menu);
        balanceMenuItem = menu.findItem(R.id.action_bar_balance);
        // The menu item only exists from this point, so earlier balance updates were skipped and
        // this fills in the title.
        updateBalanceTitle();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreenView("dialer");
        WiccaLogger.debug(LOG_TAG, "onResume");
        // Catches up on balance changes that happened while paused, when no handler was
        // registered.
        updateBalanceTitle();

        final KuberService kuberService = ServiceFactory.getKuberService();
        // The same handler is added to both events, and onPause removes it from both.
        kuberService.balanceChangeEvent.addHandler(balanceUpdateHandler);
        kuberService.conversionRateChangeEvent.addHandler(balanceUpdateHandler);

        phoneNumberView.requestFocus();

        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO);
            actionBar.setTitle(R.string.dialer_tab_title);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        KuberService kuberService = ServiceFactory.getKuberService();
        kuberService.balanceChangeEvent.removeHandler(balanceUpdateHandler);
        kuberService.conversionRateChangeEvent.removeHandler(balanceUpdateHandler);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ServiceFactory.getAtroposService().callbackReceivedEvent.removeHandler(callBackReceivedHandler);
    }

    private void updateBalanceTitle() {
        // Returns early until the options menu has been created.
        if (balanceMenuItem == null) {
            return;
        }

        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        final float balance = userProfile.getBalance();
        final String countryCode = userProfile.getPrimaryCountry();
        final float conversionRate = ServiceFactory.getKuberService().getConversionRate();

        String walletBalance;
        // With no conversion rate yet (NaN) the title is blanked instead of showing an unconverted
        // amount.
        if (Float.isNaN(conversionRate)) {
            walletBalance = "";
        } else {
            String formattedCurrency = CurrencyUtils.formatCurrency(balance, countryCode, conversionRate);
            walletBalance= getString(R.string.your_credits) + ": " + formattedCurrency;
        }

        // Posted to the UI thread because this can be reached from service event handlers.
        getActivity().runOnUiThread(() -> setBalanceTitle(walletBalance));
    }

    final void setBalanceTitle(String title) {
        balanceMenuItem.setTitle(title);
    }

    /**
     * Deletes the character before the cursor: for "12345" with the cursor at 3 the text becomes
     * "12" + "45" = "1245" and the cursor moves to 2.
     */
    void deleteCharacter() {
        final String numberText = phoneNumberView.getText().toString();
        final int cursor = phoneNumberView.getSelectionStart();

        // A cursor at 0 has nothing before it, and a negative selection start also falls out here,
        // so nothing changes.
        if (cursor > 0) {
            final String firstHalf = numberText.substring(0, cursor - 1);
            final String secondHalf = numberText.substring(cursor);
            final String newNumberText = firstHalf + secondHalf;

            phoneNumberView.setText(newNumberText);
            phoneNumberView.setSelection(cursor - 1);
        }
    }

    /**
     * Deletes everything before the cursor: "12345" with the cursor at 3 becomes "45" with the
     * cursor at 0. Returns true to consume the long press.
     */
    boolean deleteToStart() {
        final String numberText = phoneNumberView.getText().toString();
        final int cursor = phoneNumberView.getSelectionStart();
        final String newNumberText = numberText.substring(cursor);
        phoneNumberView.setText(newNumberText);
        phoneNumberView.setSelection(0);
        updateCallState();
        return true;
    }

    boolean insertPlus() {
        insertText("+");
        return true;
    }

    /**
     * Always returns false so the same touch still reaches the key's click handlers.
     */
    boolean onDialerTouch(ViewGroup viewGroup, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            TONE_GENERATOR.stopTone();
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The key's first child is its label; its full text, not just the first character,
            // picks the DTMF tone.
            final TextView digits = (TextView) viewGroup.getChildAt(0);
            if (digits != null) {
                final String value = digits.getText().toString();
                TONE_GENERATOR.startTone(DtmfUtils.getTone(value));
            }
        }
        return false;
    }

    /**
     * Parses twice: once into the library's number for validity and region checks, once into the
     * app's PhoneNumber for interception, province and contact lookup. A parse failure leaves one
     * or both null and ends in the invalid-number dialog.
     */
    void dialNumber() {
        String numberText = phoneNumberView.getText().toString();
        String primaryCountryCode = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        PhoneNumber phoneNumber = null;
        Phonenumber.PhoneNumber parsedPhoneNumber = null;
        try {
            parsedPhoneNumber = PhoneNumberBoilingUtils.parseNumber(numberText, primaryCountryCode);
            phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(numberText, primaryCountryCode);
        } catch (NumberParseException e) {
            WiccaLogger.error(LOG_TAG, e);
        }

        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (phoneNumber != null && parsedPhoneNumber != null && phoneNumberUtil.isValidNumber(parsedPhoneNumber)
                && phoneNumberUtil.getRegionCodeForNumber(parsedPhoneNumber) != null) {

            boolean isIndia = primaryCountryCode.equals("IN");
            // A country with international calling allowed treats every valid number as
            // international, whatever its actual region.
            boolean isAllowedInternational =
                    ServiceFactory.getConfigService().isInternationalCallingAllowed(primaryCountryCode);
            final boolean internationalCall = CallInterceptService.isInternational(phoneNumber,
                    primaryCountryCode) || isAllowedInternational;
            final ProvinceChecker provinceChecker = ProvinceCheckService.forCountry(getActivity(),
                    primaryCountryCode);

            // Three outcomes: with active country "IN" and a domestic number the India local-call
            // dialog shows; an international number that the province checker reports out of
            // province starts the call; everything else gets the local-number dialog.
            if (isIndia && !internationalCall) {
                ErrorStatesManager.showIndiaLocalCallError(getActivity(),
                        getActivity().getSupportFragmentManager());
            } else if (internationalCall && provinceChecker.isOutOfProvince(phoneNumber)) {
                final String source = "dialer";
                AnalyticsTracker.getInstance().trackEventWithoutLabel("client_calling",
                        "dialer_dial_clicked");

                final Intent intent = new Intent(getActivity(), CallInitiatorActivity.class);
                // A final copy is needed because phoneNumber is reassigned above and so cannot be
                // captured by the anonymous callback.
                final PhoneNumber finalPhoneNumber = phoneNumber;

                // Use the saved contact for this number, or an unsaved one if none is found.
                ModuleFactory.getContactsStore().getContactByNumber(phoneNumber, new ICallback<Contact, Void>() {
                    @Override
                    public void onError(Void aVoid) {
                        onNoContactFound(aVoid);
                    }

                    @Override
                    public void onSuccess(Contact contact) {
                        onContactFound(contact);
                    }

                    public void onContactFound(final Contact contact) {
                        dispatchContact(contact);
                    }

                    public void onNoContactFound(Void aVoid) {
                        // A failed lookup still places the call, using an unsaved contact built
                        // from the parsed number.
                        dispatchContact(new UnsavedContact(finalPhoneNumber));
                    }

                    private void dispatchContact(Contact contact) {
                        // The lookup may answer off the UI thread, so the activity launch is
                        // posted to it.
                        getActivity().runOnUiThread(() -> launchCall(contact, intent));
                    }

                    final void launchCall(Contact contact, Intent intent) {
                        intent.putExtra("call_item", new Call.CallBuilder().
                                addContact(contact).build());
                        intent.putExtra("source", source);
                        // On RESULT_OK, onActivityResult clears the entered number.
                        startActivityForResult(intent, 0);
                    }
                });
            }  else {
                ErrorStatesManager.showLocalNumberError(getActivity(),
                        getActivity().getSupportFragmentManager(), primaryCountryCode);
            }
        } else {
            ErrorStatesManager.showInvalidPhoneNumberError(getActivity(), getActivity()
                    .getSupportFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CALL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            phoneNumberView.setText("");
        }
    }

    /**
     * Requires the fields to be bound; it reads phoneNumberView and writes the icon, flag, name,
     * price and button views.
     */
    void updateCallState() {
        String numberText = phoneNumberView.getText().toString();
        String primaryCountryCode = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        PhoneNumber phoneNumber = null;
        Phonenumber.PhoneNumber parsedPhoneNumber = null;
        try {
            phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(numberText, primaryCountryCode);
            parsedPhoneNumber = PhoneNumberBoilingUtils.parseNumber(numberText, primaryCountryCode);
        } catch (NumberParseException numberParseException) {
            WiccaLogger.debug(LOG_TAG, "Couldn't parse number: " + numberText);
        }

        // Valid means parsed, accepted by libphonenumber and mapped to a region; only then is the
        // call button enabled.
        boolean validNumber =
                parsedPhoneNumber != null && phoneNumberUtil.isValidNumber(parsedPhoneNumber) &&
                        phoneNumberUtil.getRegionCodeForNumber(parsedPhoneNumber) != null;
        if (validNumber) {
            WiccaLogger.debug(LOG_TAG, "Valid Number: " + phoneNumber);
            showCountryInfo(parsedPhoneNumber);

            final int phoneIcon;
            final PhoneNumberUtil.PhoneNumberType type = phoneNumberUtil.getNumberType(parsedPhoneNumber);

            // Only FIXED_LINE gets the landline icon; every other type, including mixed or unknown
            // types, gets the mobile icon.
            if (type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
                phoneIcon = R.drawable.roster_phone_icon;
            } else {
                phoneIcon = R.drawable.roster_mobile_icon;
            }
            phoneIconView.setImageResource(phoneIcon);

            final boolean showPrice = ServiceFactory.getConfigService().isPriceDisplayEnabled(primaryCountryCode);
            final boolean intlCallsAllowedForProvince =
                    ServiceFactory.getConfigService().isInternationalCallingAllowed(primaryCountryCode);
            final boolean internationalCall = CallInterceptService.isInternational(phoneNumber,
                    primaryCountryCode) || intlCallsAllowedForProvince;

            boolean noPrice = false;
            // A price is requested only for international numbers in countries with price display
            // enabled; PriceView receives the pending result and the country code.
            if (internationalCall && showPrice) {
                ConManService conManService = ServiceFactory.getConManService();
                CallFlowType callFlowType = conManService.getCallFlowType(phoneNumber);
                // With no call flow type, no price is requested, and priceView is hidden so it
                // does not show an older price.
                if (callFlowType != null) {
                    ListenableFuture<PriceInfo> priceInfoFuture = 
                            conManService.getPrice(phoneNumber, callFlowType);
                    priceView.setPriceFuture(priceInfoFuture, primaryCountryCode);
                } else {
                    noPrice = true;
                }
            }
            callButton.setEnabled(true);
            setDetailsVisible(internationalCall);
            // Must follow setDetailsVisible, which would otherwise make priceView visible again
            // with whatever price it last held.
            if (noPrice) {
                priceView.setVisibility(View.INVISIBLE);
            }
        } else {
            callButton.setEnabled(false);
            setDetailsVisible(false);
        }
    }

    private void setDetailsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the space these views take, so the layout does not
        // shift as the number becomes valid.
        final int childVisibility = visible ? View.VISIBLE : View.INVISIBLE;
        flagView.setVisibility(childVisibility);
        countryNameView.setVisibility(childVisibility);
        phoneIconView.setVisibility(childVisibility);
        priceView.setVisibility(childVisibility);
    }


    private void showCountryInfo(Phonenumber.PhoneNumber number) {
        final String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(number);
        int res = ResourceUtils.getCountryFlagResId(regionCode, getActivity());
        // The code treats 0 as no flag resource for the region; the flag is cleared so an earlier
        // country's flag is not left showing.
        if (res != 0) {
            flagView.setImageResource(res);
        } else {
            WiccaLogger.error(LOG_TAG, "Resource is missing, " + regionCode);
            flagView.setImageDrawable(null);
        }

        String countryName = UIUtils.getCountryName(regionCode);
        countryNameView.setText(countryName);
    }

    void onDialPadClick(ViewGroup viewGroup) {
        final TextView digits = (TextView) viewGroup.getChildAt(0);
        if (digits != null) {
            // Only the first character of the key label is typed, so a label of "5" inserts "5".
            insertText(digits.getText().toString().substring(0, 1));
        }
    }

    /**
     * Every caller passes a single character, which is why the cursor moves by exactly one:
     * "12|45" with "3" becomes "12345" with the cursor at 3.
     */
    private void insertText(String value) {
        final String numberText = phoneNumberView.getText().toString();
        final int cursor = phoneNumberView.getSelectionStart();
        final String firstHalf = numberText.substring(0, cursor);
        final String secondHalf = numberText.substring(cursor);
        final String newNumberText = firstHalf + value + secondHalf;
        phoneNumberView.setText(newNumberText);
        phoneNumberView.setSelection(cursor + 1);
    }
}
