/*
 * Runs the sign-up screen, which collects a first name, last name, email and a phone number with a
 * country code, then submits them to the onboarding service. ButterKnife binds the views and
 * routes text edits to the Next-button check, Next taps to handleNextButtonClick and spinner
 * touches to a country picker dialog, which reports back through onCountryPicked. On submit, the
 * phone number is rebuilt from the spinner's code, validated with libphonenumber and, for BR
 * numbers, normalised and confirmed in a dialog before signIn runs. signIn waits on an
 * asynchronous sign-up and then opens either the home screen or number verification. The spinner's
 * positions must stay aligned with the config service's country-code list, because positions are
 * mapped back to codes by index.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.services.VerificationService;
import co.prisalor.app.ui.dialogs.CountryPickerDialog;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.UserInfoHelper;
import co.prisalor.utils.ValidationUtils;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupEnterPhoneActivity extends BaseActivity implements CountryPickerDialog.ICountryPickerDialogUsers {
    final static String LOG_TAG = SignupEnterPhoneActivity.class.getSimpleName();
    /**
     * Every link made in the disclaimer resolves to this constant, whatever text matched.
     */
    private static final String TERMS_URL = "http://www.app-terms.example/terms.html";

    TextView userFirstNameView;
    TextView userLastNameView;
    TextView phoneNumberTextView;
    Button nextButton;
    Spinner countryCodeSpinner;
    TextView disclaimerTextView;
    TextView emailTextView;


    /**
     * Injection must come before the other steps, since they all touch bound views. Prefilling
     * after injection means each setText already fires the Next-button check with all fields
     * bound.
     */
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.signup_enter_phone_activity);
        ButterKnife.inject(this);
        prefillUserInfo();
        setupDisclaimer();
        populateCountrySpinner();
    }

    /**
     * Runs on every resume. A forced log-out clears app data behind a non-cancelable progress
     * dialog; otherwise the current session is logged out, so this screen always starts signed
     * out.
     */
    @Override
    public void onResume() {
        super.onResume();
        OnboardingService onboardingService = ServiceFactory.getOnboardingService();
        if (onboardingService.isForcedLogOut()) {
            WiccaLogger.info(LOG_TAG, "Sign out due to bad state. Need to clear app data.");
            final ProgressDialog dialog = new ProgressDialog(this);
            int themeColor = getResources().getColor(R.color.theme_color);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();
            UIUtils.tintDialog(dialog, themeColor);
            // The callback runs on the UI executor so the dialog can be dismissed safely; it is
            // dismissed on failure as well, so the screen is never left blocked.
            ListenableFuture<Void> signOutFuture = onboardingService.clearDataAsync();
            Futures.addCallback(signOutFuture,
                new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        WiccaLogger.error(LOG_TAG, throwable);
                        dialog.dismiss();
                    }
                }, ExecutorUtils.ui
            );
        } else {
            onboardingService.logout();
        }
        // Recomputes the button state after any resume, since the fields may have changed while
        // the screen was hidden.
        enableNextButtonIfTextFieldsAreNotEmpty();
    }

    /**
     * Aborts with a network error when offline. Otherwise it validates the phone number and email,
     * then either signs in directly, asks to confirm a BR number, asks for a missing area code, or
     * shows the matching error.
     */
    void handleNextButtonClick() {
        if (!NetworkUtils.getInstance(this).isNetworkConnected()) {
            ErrorStatesManager.showNetworkError(this, getSupportFragmentManager());
            return;
        }
        // Spinner items carry a leading plus, which is stripped and re-added when building the
        // string. For example, "+44" and "1234" become "44" and then "+441234".
        String countryCode = getSelectedCountryCode().substring(1);
        String phoneNumber = phoneNumberTextView.getText().toString();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsedNumber = null;
        boolean isValid;
        PhoneNumber myNumber = null;
        try {
            // "ZZ" is libphonenumber's unknown region; because the string starts with a plus, the
            // country code inside it decides how it is parsed.
            parsedNumber =
                PhoneNumberBoilingUtils.parseNumber("+" + countryCode + phoneNumber, "ZZ");
            // A number must be valid and map to a region; only then is the app's PhoneNumber
            // built. When isValid is false, myNumber stays null.
            isValid = phoneNumberUtil.isValidNumber(parsedNumber) && phoneNumberUtil.getRegionCodeForNumber(parsedNumber) != null;
            if (isValid) {
                myNumber = PhoneNumberBoilingUtils.fromPhonenumber(parsedNumber);
            }
        } catch (NumberParseException e) {
            // Unparseable input is treated as an invalid number rather than an error.
            isValid = false;
        }
        String email = emailTextView.getText().toString();
        String firstName = userFirstNameView.getText().toString();
        String lastName = userLastNameView.getText().toString();

        boolean isEmailValid = ValidationUtils.isValidEmail(email);

        if (isValid && isEmailValid) {
            // BR numbers take a separate confirmation step, and parsedNumber cannot be null here
            // because isValid is true.
            if (phoneNumberUtil.getRegionCodeForNumber(parsedNumber).equals("BR")) {
                PhoneNumber brazilNumber;
                try {
                    // If no area code can be found, the user is prompted to add one and nothing is
                    // submitted.
                    brazilNumber = PhoneNumberBoilingUtils.extractAreaCodeNumber(myNumber);
                } catch (PhoneNumberBoilingUtils.AreaCodeMissingException e) {
                    WiccaLogger.warn(LOG_TAG, e.getMessage());
                    showAreaCodeDialog();
                    return;
                }
                showBrazilNumberConfirmation(firstName, lastName, email, myNumber, brazilNumber);
            } else {
                signIn(firstName, lastName, myNumber, email);
            }
        } else {
            // The email error takes precedence, so when both inputs are bad only the email error
            // is shown.
            if (!isEmailValid) {
                ErrorStatesManager.showWrongEmailError(this, getSupportFragmentManager());
            } else if (!isValid) {
                ErrorStatesManager.showInvalidPhoneNumberError(this, getSupportFragmentManager());
            }
            // Next stays disabled until the next text edit re-runs
            // enableNextButtonIfTextFieldsAreNotEmpty.
            nextButton.setEnabled(false);
        }
    }

    /**
     * Shows the number as entered and lets the user either continue with the area-code-extracted
     * number or go back and edit the field.
     */
    private void showBrazilNumberConfirmation(
        final String firstName, final String lastName,
        final String email,
        final PhoneNumber first, final PhoneNumber brazilNumber
    ) {
        // The first number is rendered through its toString above the explanatory text.
        String message = first + "\n\n" +
                getString(R.string.brazil_number_confirmation_dialog_message);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.brazil_number_confirmation_dialog_heading)
                .setMessage(message)
                .setPositiveButton(R.string.continue_button_text,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(final DialogInterface dialog, final int which) {
                           onBrazilNumberConfirmed(firstName, lastName, brazilNumber, email,
                                   dialog, which);
                       }
                   })
                .setNegativeButton(R.string.edit_number, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        focusPhoneNumberField(dialog, which);
                    }
                })
                .show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    void onBrazilNumberConfirmed(
        final String firstName, final String lastName,
        final PhoneNumber brazilNumber, final String email,
        final DialogInterface dialog, final int which
    ) {
        // Signs up with the extracted brazilNumber, not the number as typed.
        signIn(firstName, lastName, brazilNumber, email);
    }

    private void focusPhoneNumberField(final DialogInterface dialog, final int which) {
        phoneNumberTextView.requestFocus();
    }

    private void showAreaCodeDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.area_code_dialog_title)
            .setMessage(R.string.area_code_dialog_message)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    onAreaCodeDialogOk(dialog, which);
                }
            })
            .show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    void onAreaCodeDialogOk(final DialogInterface dialog, final int which) {
        phoneNumberTextView.requestFocus();
    }

    /**
     * Enables Next only when all four text fields are non-empty. It does no format validation;
     * that happens on click.
     */
    void enableNextButtonIfTextFieldsAreNotEmpty() {
        boolean enableNext = true;
        enableNext = (
            (TextUtils.isEmpty(userFirstNameView.getText())) ||
            (TextUtils.isEmpty(userLastNameView.getText())) ||
            (TextUtils.isEmpty(phoneNumberTextView.getText())) ||
            (TextUtils.isEmpty(emailTextView.getText())) ? false : enableNext
        );
        if (enableNext) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    private void prefillUserInfo() {
        populateUserInfoFields();
    }

    /**
     * Blocks the screen with a non-cancelable progress dialog while onboardingService.signUp runs,
     * and handles the result on the UI executor.
     */
    private void signIn(final String firstName, final String lastName,
            final PhoneNumber phoneNumber, final String email) {

        final ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getString(R.string.signing_in));
        progressDialog.setCancelable(false);
        UIUtils.tintDialog(progressDialog, getResources().getColor(R.color.theme_color));
        OnboardingService onboardingService = ServiceFactory.getOnboardingService();
        final VerificationService verificationService = ServiceFactory.getVerificationService();

        ListenableFuture<Boolean> future = onboardingService.signUp(
            firstName, lastName, phoneNumber, email);
        Futures.addCallback(future,
            new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean loggedIn) {
                    WiccaLogger.info(LOG_TAG, "Logged in");
                    // True means the account is already logged in: go home and start the
                    // verification connection. False means the number still needs verifying.
                    if (loggedIn) {
                        UIUtils.dismissDialog(progressDialog);
                        openHomeScreen();
                        sendVerificationCode();
                    } else {
                        showVerificationScreenOnUiThread();
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // On failure the dialog is closed and Next is re-enabled so the user can
                    // retry. The error dialog is skipped if the activity is already finishing.
                    WiccaLogger.info(LOG_TAG, "Token Not Received");
                    UIUtils.dismissDialog(progressDialog);
                    if (!isFinishing()) {
                        ErrorStatesManager.showGenericError(
                                SignupEnterPhoneActivity.this, getSupportFragmentManager());
                    }
                    nextButton.setEnabled(true);
                }

                private void openHomeScreen() {
                    Intent intent = new Intent(SignupEnterPhoneActivity.this, BaseActivity.getMainActivityClass());
                    // The three flags together start the main activity in a fresh task and drop
                    // this onboarding stack, so Back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                private void sendVerificationCode() {
                    // Reads the token and guid from the stored profile, which must already be
                    // populated by the successful sign-up.
                    UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                    String accessToken = userProfile.getToken();
                    String guid = userProfile.getGuid();
                    verificationService.createPseudoConnection(guid, accessToken);
                }

                private void showVerificationScreenOnUiThread() {
                    // Posts the dismiss-and-navigate step to the main thread before touching the
                    // dialog and starting an activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissAndOpenVerification(progressDialog);
                        }
                    });
                }

                private void dismissAndOpenVerification(final ProgressDialog dialog) {
                    UIUtils.dismissDialog(dialog);
                    openNumberVerification();
                }
            }, ExecutorUtils.ui);

    }

    void openNumberVerification() {
        // The number comes from the stored profile's primary number, not from the text field, and
        // is passed with a flag marking this as sign-up verification.
        String phoneNumber = ServiceFactory.getZeusService().getProfile().getPrimaryNumber().getFormattedNumber();
        Intent intent = new Intent(this, NumberVerificationActivity.class);
        intent.putExtra("is_sign_up_verification", true);
        intent.putExtra("number_to_be_verified", phoneNumber);
        startActivity(intent);
    }

    private String getSelectedCountryCode() {
        // The spinner position is used as an index into the config service's list, which only
        // works because populateCountrySpinner fills the spinner with the same list in the same
        // order.
        final int spinnerItemPosition = countryCodeSpinner.getSelectedItemPosition();
        final List<String> list = ServiceFactory.getConfigService().getCountryCodes();
        return list.get(spinnerItemPosition);
    }

    private void populateCountrySpinner() {
        List<String> rawCountryCodes = ServiceFactory.getConfigService().getCountryCodes();
        // The spinner's adapter gets its own copy of the codes, while lookups keep going to the
        // config service's list.
        List<String> spinnerItems = new ArrayList<String>(rawCountryCodes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.spinner_basic_textview, spinnerItems);
        countryCodeSpinner.setAdapter(adapter);
        int defaultCountryIndex = getDefaultCountryIndex();
        if (defaultCountryIndex >= 0) {
            countryCodeSpinner.setSelection(defaultCountryIndex);
        }
    }

    private void populateUserInfoFields() {
        String accountName = UserInfoHelper.getGoogleAccountName();
        if (accountName != null) {
            emailTextView.setText(accountName);
        }
        String firstName = UserInfoHelper.getFirstName();
        if (firstName != null) {
            userFirstNameView.setText(firstName);
        }
        String lastName = UserInfoHelper.getLastName();
        if (lastName != null) {
            userLastNameView.setText(lastName);
        }
        phoneNumberTextView.requestFocus();
    }

    private int getDefaultCountryIndex() {
        List<String> rawCountryCodes = ServiceFactory.getConfigService().getCountryCodes();
        // libphonenumber returns 0 for an unknown region, which gives "+0". That value, or a code
        // missing from the list, falls back to index 0, the first entry.
        final String defaultCountry = UserInfoHelper.getCountryCode();
        final String defaultCountryCode =
            "+"+PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultCountry);
        boolean countryExists = rawCountryCodes.contains(defaultCountryCode);
        int result = 0;
        if (countryExists && !"+0".equals(defaultCountryCode)) {
            result = rawCountryCodes.indexOf(defaultCountryCode);
        }
        return result;
    }

    /**
     * Opens the country picker instead of the spinner's dropdown. An existing dialog found by its
     * tag is reused, with its arguments updated to the current selection. A new dialog is given
     * the selection and the country list. Returning true consumes the touch.
     */
    boolean handleCountryCodeSpinnerTouch() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CountryPickerDialog.class.getName());
        if (fragment == null) {
            fragment = new CountryPickerDialog();
            Bundle argsForDialog = new Bundle();
            argsForDialog.putInt("spinner_item_position", countryCodeSpinner.getSelectedItemPosition());
            final List<String> list = ServiceFactory.getConfigService().getCountries();
            // The picker's list of countries comes from a separate config call. Its indexes must
            // match the country-code list, because onCountryPicked applies the returned index to
            // the spinner directly.
            argsForDialog.putStringArrayList("country_list", new ArrayList<String>(list));
            fragment.setArguments(argsForDialog);
            fm.beginTransaction()
                .add(fragment, CountryPickerDialog.class.getName())
                .commitAllowingStateLoss();
        } else {
            Bundle argsForDialog = fragment.getArguments();
            argsForDialog.putInt("spinner_item_position", countryCodeSpinner.getSelectedItemPosition());
        }
        fm.beginTransaction().show(fragment).commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onCountryPicked(int i) {
        countryCodeSpinner.setSelection(i);
        final String countryCode = getSelectedCountryCode();
        WiccaLogger.info(LOG_TAG, "Selected country code: " + countryCode);
        if (countryCode.equals("+55")) {
            phoneNumberTextView.setHint(R.string.enter_number_field_prompt_brazil);
        } else {
            phoneNumberTextView.setHint(R.string.enter_number_field_prompt);
        }
    }

    private void setupDisclaimer() {
        // The legal text is a template whose "next" and "terms_and_privacy" placeholders are
        // filled with those labels.
        final String next = getString(R.string.next);
        final String terms_and_privacy = getString(R.string.terms_and_privacy);
        final String legal_message = getString(R.string.disclaimer_legal);
        final String message = TaggerString.from(legal_message)
                .with("next", next)
                .with("terms_and_privacy", terms_and_privacy)
                .format();
        disclaimerTextView.setText(message);

        // Turns the terms-and-privacy text into a link to the terms page
        Pattern pattern = Pattern.compile(terms_and_privacy);
        // The filter ignores the matched text and always supplies TERMS_URL as the link target.
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, final String url) {
                return getTermsUrl(match, url);
            }
        };
        // With no scheme and no match filter, every match of the terms_and_privacy text becomes a
        // link.
        Linkify.addLinks(disclaimerTextView, pattern, null, null, filter);
    }

    private static String getTermsUrl(final Matcher match, final String url) {
        return TERMS_URL;
    }
}
