/*
 * Lets a user enter a phone number with a country code, validates it with libphonenumber, and
 * takes it through an account check and verification before it is marked primary. The next button
 * calls makeVerificationCall, which validates the number and, for Brazilian numbers, first
 * confirms the area code. checkExistingAccounts then looks up the number and leads either to the
 * account-found screen or to the verification screen. Both screens report back through
 * onActivityResult, which parses the number again from the current views, calls the subclass's
 * markNumberPrimary, and ends with the account status dialog. Subclasses supply the dialog texts
 * and the primary-number operation.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.dialogs.CountryPickerDialog;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;
import co.prisalor.zeus.ZeusProteusClient;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public abstract class NumberAdditionActivity extends BaseActivity implements CountryPickerDialog.ICountryPickerDialogUsers {

  /**
   * Taken from the runtime class, so log lines carry the concrete subclass's name instead of this
   * abstract class's name.
   */
  private final String LOG_TAG = this.getClass().getSimpleName();
  /**
   * These request codes let onActivityResult tell the verification screen's result apart from the
   * account-found screen's result, so the two values must stay distinct.
   */
  private static final int NVA_REQUEST_CODE = 0;
  private static final int ACCOUNT_FOUND_ACTIVITY_REQUEST_CODE = 10001;

  public static final int RESULT_FAILED = 1001;

  /**
   * These fields are package-private so the generated injector can assign them. They stay null
   * until ButterKnife.inject runs in onCreateActivity.
   */
  TextView titleText;
  Spinner countryCodeSpinner;
  EditText phoneNumberEditText;
  Button nextButton;

  /**
   * Records the profile's active country when the screen is created. handleVerifiedNumber compares
   * the verified number's region against it to decide on the roaming change.
   */
  protected String previousActiveIso;
  /**
   * startNumberVerification shows this dialog, and only onActivityResult dismisses it, on either
   * outcome. Because it is not cancelable, it stays up across the verification screen until then.
   */
  private ProgressDialog progressDialog;

  @Override
  protected void onCreateActivity(Bundle savedInstanceState) {
    super.onCreateActivity(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.number_addition_activity);
    // Must follow setContentView, because the views are looked up in the layout it inflates. Must
    // also come before setupCountryCodeSpinner, which uses the injected spinner.
    ButterKnife.inject(this);
    setupCountryCodeSpinner();
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.please_wait));
    progressDialog.setCancelable(false);

    previousActiveIso = ServiceFactory.getZeusService().getProfile().getActiveCountry();
  }

  abstract public String getDialogTitle();

  abstract public String getDialogMessage(boolean roamingEnabled);

  /**
   * The callbacks attached in onActivityResult run on the UI executor. Success leads to the status
   * dialog and failure to a generic error.
   */
  public abstract ListenableFuture<Void> markNumberPrimary(PhoneNumber numberToBeVerified);

  /**
   * Joins the selected code, stripped of its "+" and then re-prefixed, with the typed digits, so
   * "+1" and "5551234567" become "+15551234567". The leading plus means the "ZZ" unknown-region
   * default plays no part in the parse. The views are read afresh on each call, and null is
   * returned when the text cannot be parsed.
   */
  public Phonenumber.PhoneNumber getParsedPhoneNumber() {
    String countryCode = getSelectedCountryCode().substring(1);
    String nationalNumber = phoneNumberEditText.getText().toString();
    Phonenumber.PhoneNumber phoneNumber = null;
    try {
      phoneNumber = PhoneNumberBoilingUtils.parseNumber("+" + countryCode + nationalNumber, "ZZ");
    } catch (NumberParseException e) {
      // unparseable input yields null
    }
    return phoneNumber;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The action bar's home arrow behaves exactly like the back button.
    switch(item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Only emptiness is checked here, so a single character enables the button. Full validation
   * waits until the button is pressed.
   */
  void updateNextButton() {
    String number = phoneNumberEditText.getText().toString();
    nextButton.setEnabled(!"".equals(number));
  }

  /**
   * Only numbers that parse, are valid and map to a region pass this check. Numbers in region "BR"
   * must yield an area code: if extraction throws AreaCodeMissingException, focus goes back to the
   * field; otherwise a confirmation dialog comes before the account check. All other regions go
   * straight to checkExistingAccounts.
   */
  void makeVerificationCall() {
    if(isNumberValid()) {
      Phonenumber.PhoneNumber phonenumber = getParsedPhoneNumber();
      if (phonenumber != null) {
        PhoneNumber numberToBeVerified = PhoneNumberBoilingUtils.fromPhonenumber(phonenumber);
        String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phonenumber);
        if (regionCode.equals("BR")) {
          PhoneNumber areaCodeNumber;
          try {
            areaCodeNumber =
              PhoneNumberBoilingUtils.extractAreaCodeNumber(numberToBeVerified);
          } catch (PhoneNumberBoilingUtils.AreaCodeMissingException e) {
            WiccaLogger.warn(LOG_TAG, e.getMessage());
            showAreaCodeDialog();
            return ;
          }
          // Continuing from this dialog forwards areaCodeNumber rather than numberToBeVerified.
          // For Brazil, the account check therefore uses what extractAreaCodeNumber returned.
          showBrazilNumberConfirmation(numberToBeVerified, areaCodeNumber);

        } else {
          checkExistingAccounts(numberToBeVerified);
        }
      }
    } else {
      ErrorStatesManager.showInvalidPhoneNumberError(this, getSupportFragmentManager());
    }
  }

  private void showAreaCodeDialog() {
    // Pressing OK only moves focus back to the number field so the user can add the area code.
    // Nothing is re-validated until the next button is pressed again.
    UIUtils.tintDialog(new AlertDialog.Builder(this)
      .setTitle(R.string.area_code_dialog_title)
      .setMessage(R.string.area_code_dialog_message)
      .setPositiveButton(R.string.ok, (di, i) -> focusPhoneNumberEditText(di, i))
      .show(), getResources().getColor(R.color.theme_color));
  }

  final void focusPhoneNumberEditText(DialogInterface di, int i) {
    phoneNumberEditText.requestFocus();
  }

  private void showBrazilNumberConfirmation(
    final PhoneNumber formatedNumber, final PhoneNumber parsedNumber) {
    // The message shows the first argument, while the continue button forwards the second. The
    // edit button just refocuses the field.
    String message =
      formatedNumber + "\n\n" + getString(R.string.brazil_number_confirmation_dialog_message);
    UIUtils.tintDialog(new AlertDialog.Builder(this)
      .setTitle(R.string.brazil_number_confirmation_dialog_heading)
      .setMessage(message)
      .setPositiveButton(R.string.continue_button_text, (di, i) ->
              continueWithNumber(parsedNumber, di, i))
      .setNegativeButton(R.string.edit_number, (di, i) -> onEditNumberClicked(di, i))
      .show(), getResources().getColor(R.color.theme_color));
  }

  private void continueWithNumber(PhoneNumber numberToBeVerified, DialogInterface di, int i) {
    checkExistingAccounts(numberToBeVerified);
  }

  private void onEditNumberClicked(DialogInterface di, int i) {
    phoneNumberEditText.requestFocus();
  }

  /**
   * Not cancelable, so OK is the only way out, and it leads to the account summary. roamingEnabled
   * is true only when handleVerifiedNumber has just switched roaming mode off, and the subclass
   * chooses its message text from it.
   */
  private void showAccountStatusDialog(Context context, boolean roamingEnabled) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(false);
    builder.setPositiveButton(
      R.string.ok, (di, i) -> onAccountDialogOk(context, di, i));
    builder.setMessage(getDialogMessage(roamingEnabled));
    builder.setTitle(getDialogTitle());
    UIUtils.tintDialog(builder.show(), getResources().getColor(R.color.theme_color));
  }

  private void onAccountDialogOk(Context context, DialogInterface di, int i) {
    // Runs the dismissal and navigation on the UI thread. CLEAR_TOP removes any activities above
    // an existing summary instance, and finish then removes this screen as well.
    runOnUiThread(() -> openAccountSummary(di, context));
  }

  private void openAccountSummary(DialogInterface di, Context context) {
    di.dismiss();
    Intent intent = new Intent(context, AccountSummaryActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private void startNumberVerification(PhoneNumber numberToBeVerified) {
    // Without a connection nothing is started and a network error is shown instead. Otherwise the
    // formatted number goes to the verification screen, with the sign-up flag set to false.
    if (NetworkUtils.getInstance(this).isNetworkConnected()) {
      showProgressDialog();
      Intent nvaIntent = new Intent(this, NumberVerificationActivity.class);
      nvaIntent.putExtra("is_sign_up_verification", false);
      nvaIntent.putExtra("number_to_be_verified", numberToBeVerified.getFormattedNumber());
      startActivityForResult(nvaIntent, NVA_REQUEST_CODE);
    } else {
      ErrorStatesManager.showNetworkError(this, getSupportFragmentManager());
    }
  }

  private void showProgressDialog() {
    // Every call shows and tints the single dialog created in onCreateActivity.
    progressDialog.show();
    int color = getResources().getColor(R.color.theme_color);
    UIUtils.tintDialog(progressDialog, color);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A verification result of RESULT_OK marks the number primary, while any other result just
    // dismisses the progress dialog. The number is rebuilt from the current views, so they must
    // still hold what was submitted.
    switch(requestCode) {
      case NVA_REQUEST_CODE:
        if (resultCode == RESULT_OK) {
          PhoneNumber numberToBeVerified = PhoneNumberBoilingUtils.fromPhonenumber(getParsedPhoneNumber());
          // Both callbacks run on ExecutorUtils.ui, so they can dismiss the dialog and show
          // dialogs directly.
          Futures.addCallback(markNumberPrimary(numberToBeVerified), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
              WiccaLogger.debug(LOG_TAG, "markPrimary successful");
              UIUtils.dismissDialog(progressDialog);
              handleVerifiedNumber();
            }

            @Override
            public void onFailure(Throwable throwable) {
              WiccaLogger.warn(LOG_TAG, "markPrimary failed");
              UIUtils.dismissDialog(progressDialog);
              ErrorStatesManager.showGenericError(NumberAdditionActivity.this, getSupportFragmentManager());
            }
          }, ExecutorUtils.ui);
        } else {
          UIUtils.dismissDialog(progressDialog);
        }
        break;
      case ACCOUNT_FOUND_ACTIVITY_REQUEST_CODE:
        switch (resultCode) {
          // From the account-found screen, only result code 8 continues, into verification of the
          // same number. Any other code leaves the user on this screen.
          case 8:
            PhoneNumber numberToBeVerified =
              PhoneNumberBoilingUtils.fromPhonenumber(getParsedPhoneNumber());
            startNumberVerification(numberToBeVerified);
            break;
        }
        break;
    }
  }

  boolean showCountryPicker() {
    FragmentManager fm = getSupportFragmentManager();
    // Finding the fragment by its class-name tag reuses a single picker rather than stacking
    // copies. A new picker receives the spinner position and a copy of the country list, while an
    // existing one only has its position updated. Committing with state loss allowed avoids an
    // exception when a touch arrives after state has been saved.
    Fragment countryPicker = fm.findFragmentByTag(CountryPickerDialog.class.getName());

    if (countryPicker == null) {
      countryPicker = new CountryPickerDialog();
      Bundle bundle = new Bundle();
      bundle.putInt("spinner_item_position", countryCodeSpinner.getSelectedItemPosition());
      List<String> countries = ServiceFactory.getConfigService().getCountries();
      bundle.putStringArrayList("country_list", new ArrayList<>(countries));
      countryPicker.setArguments(bundle);
      fm.beginTransaction().add(countryPicker, CountryPickerDialog.class.getName()).commitAllowingStateLoss();
    } else {
      countryPicker.getArguments().putInt("spinner_item_position",countryCodeSpinner.getSelectedItemPosition());
    }
    fm.beginTransaction().show(countryPicker).commitAllowingStateLoss();
    return true;
  }

  @Override
  public void onCountryPicked(int index) {
    // The picked index is applied to the spinner, whose items come from getCountryCodes. The
    // country list given to the picker must therefore be in the same order. The code "+55"
    // switches the field to the Brazilian hint.
    countryCodeSpinner.setSelection(index);
    String countryCode = getSelectedCountryCode();
    WiccaLogger.debug(LOG_TAG, "Selected country code: " + countryCode);
    if (countryCode.equals("+55")) {
      phoneNumberEditText.setHint(R.string.enter_number_field_prompt_brazil);
    } else {
      phoneNumberEditText.setHint(R.string.enter_number_field_prompt);
    }
  }

  private void handleVerifiedNumber() {
    UserPreferenceService userPreferenceService = ServiceFactory.getUserPreferenceService();
    PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
    String countryIso =  instance.getRegionCodeForNumber(getParsedPhoneNumber());
    String roamingCountry = ServiceFactory.getRoamingWarnService().getCurrentNetworkCountry();
    // Roaming mode is switched off only when all three conditions hold: the number's region
    // differs from the country recorded at creation, it matches the current network country, and
    // roaming mode is on. For example, active "US", number and network "BR", roaming on gives
    // disabled and a dialog flag of true. Region codes are compared ignoring case.
    if (!(countryIso.equalsIgnoreCase(previousActiveIso))
      && countryIso.equalsIgnoreCase(roamingCountry)
      && userPreferenceService.isRoamingModeEnabled()) {
      userPreferenceService.setRoamingModeEnabled(false);
      showAccountStatusDialog(this, true);
    } else {
      showAccountStatusDialog(this, false);
    }
  }

  private void setupCountryCodeSpinner() {
    // The adapter works on a copy, while getSelectedCountryCode reads the config list on every
    // call, so spinner positions assume that list keeps its order.
    ArrayList<String> countriesCodesList =
      new ArrayList<>(ServiceFactory.getConfigService().getCountryCodes());
    ArrayAdapter<CharSequence> countryCodeAdapter =
      new ArrayAdapter(this, R.layout.spinner_basic_textview_black, countriesCodesList);
    countryCodeSpinner.setAdapter(countryCodeAdapter);

    int defaultCountryIndex = getDefaultCountryIndex();
    if (defaultCountryIndex >= 0) {
      countryCodeSpinner.setSelection(defaultCountryIndex);
    }
  }

  /**
   * Turns the primary country's region into a dialling code and finds it in the list, so "BR"
   * gives 55, then "+55", then its position. libphonenumber returns 0 for an unknown region, so
   * "+0" is rejected, and both that case and codes missing from the list fall back to position 0.
   */
  private int getDefaultCountryIndex() {
    List<String> countriesCodesList = ServiceFactory.getConfigService().getCountryCodes();
    String defaultCountry;
    UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    defaultCountry = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(userProfile.getPrimaryCountry());
    if(countriesCodesList.contains(defaultCountry) && !(defaultCountry.equals("+0"))) {
      return countriesCodesList.indexOf(defaultCountry);
    } else {
      return 0; // First country code
    }
  }

  private String getSelectedCountryCode() {
    int selected = countryCodeSpinner.getSelectedItemPosition();
    // Returns the entry as stored, with its leading "+", which is what onCountryPicked compares
    // against "+55".
    return ServiceFactory.getConfigService().getCountryCodes().get(selected);
  }

  /**
   * An empty or unparseable field gives null from getParsedPhoneNumber, so the method returns
   * false without asking libphonenumber.
   */
  private boolean isNumberValid() {
    boolean isValid = false;
    Phonenumber.PhoneNumber phoneNumberToParse = getParsedPhoneNumber();
    if (phoneNumberToParse != null) {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      if (phoneNumberUtil.isValidNumber(phoneNumberToParse)
        && (phoneNumberUtil.getRegionCodeForNumber(phoneNumberToParse) != null))
        isValid = true;
    }
    return isValid;
  }

  private void checkExistingAccounts(final PhoneNumber phoneNumber) {
    // If the number is already on the profile, the screen closes and no lookup is made.
    UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    // the number already belongs to this account
    for (PhoneNumber number : userProfile.getNumbers()) {
      if (number.equals(phoneNumber)) {
        this.finish();
        return;
      }
    }
    // This local dialog is separate from the progressDialog field and is dismissed in both
    // callbacks below.
    final ProgressDialog progressDialog =
      ProgressDialog.show(this, null, getString(R.string.checking_for_existing_accounts));
    progressDialog.setCancelable(false);
    int color = getResources().getColor(R.color.theme_color);
    UIUtils.tintDialog(progressDialog, color);
    ListenableFuture<ZeusProteusClient.AccountFoundResponse> checkReferralResponse =
      ServiceFactory.getOnboardingService().findAccount(phoneNumber);

    Futures.addCallback(checkReferralResponse, new FutureCallback<ZeusProteusClient.AccountFoundResponse>() {
      @Override
      public void onSuccess(ZeusProteusClient.AccountFoundResponse accountFoundResponse) {
        UIUtils.dismissDialog(progressDialog);
        // A non-null response means an account already holds the number, so the account-found
        // screen opens. A null response means no account does, so verification starts.
        if (accountFoundResponse != null) {
          openAccountFoundScreen(phoneNumber, accountFoundResponse.getPrimaryNumber());
        } else {
          startNumberVerification(phoneNumber);
        }
      }

      @Override
      public void onFailure(Throwable thr) {
        UIUtils.dismissDialog(progressDialog);
        // The error is skipped when the activity is already finishing, since there is no screen
        // left to show it on.
        if (!isFinishing()) {
          ErrorStatesManager.showGenericError(NumberAdditionActivity.this, getSupportFragmentManager());
        }
      }
    }, ExecutorUtils.ui);
  }

  private void openAccountFoundScreen(PhoneNumber formattedPhoneNumber, String primaryNumber) {
    Intent accountFoundIntent =
      new Intent(this, AccountFoundActivity.class);
    accountFoundIntent.putExtra("number_to_be_verified", formattedPhoneNumber.getFormattedNumber());
    // Tells the account-found screen whether this flow changes the primary number, judged by the
    // concrete subclass. Its reply returns under ACCOUNT_FOUND_ACTIVITY_REQUEST_CODE.
    accountFoundIntent.putExtra("is_changing_primary", this instanceof ChangePrimaryNumberActivity);
    startActivityForResult(accountFoundIntent, ACCOUNT_FOUND_ACTIVITY_REQUEST_CODE);
  }

}
