/*
 * Runs the sign-up step that verifies a phone number by having the user dial a mapping number.
 * Tapping the call button either dials at once or first re-creates a server session and then
 * dials. A phone-state listener waits for that call to end, then asks the verification service for
 * a token. Offline token requests are retried after a short delay. onStart also starts the token
 * request when the service reports one is due, and _isVerificationInProgress keeps the two
 * triggers from both requesting. Success opens the tour in a cleared task; failure opens
 * NumberVerificationFailedActivity, and going back or up cancels onboarding.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.prisalor.R;
import co.prisalor.app.CallDialHelper;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Signup screen that verifies the user's number with a missed call.
 */
public class SignupMCVerificationActivity extends BaseActivity {

    private static final String LOG_TAG = SignupMCVerificationActivity.class.getSimpleName();

    /**
     * Intent extra holding the number to dial as a string; if absent, onReady derives it from the
     * profile's primary number.
     */
    public static final String MAPPING_NUMBER = "mapping_number";

    /**
     * Caps how many delayed retries trySigningIn schedules while offline before it requests the
     * token anyway.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 2;

    private static final int RETRIAL_TIME_DURATION_IN_SECONDS = 5;

    /**
     * Button to make the call
     */
    @InjectView(R.id.make_call_btn)
    Button _makeCallButton;

    /**
     * Dialog to show while the auth token request is being made
     */
    private ProgressDialog _verifyingDialog;

    /**
     * Number of times that a sign in has been scheduled
     */
    private int _numberOfRetrialsScheduled = 0;

    private OnboardingService _onboardingService;

    private NetworkUtils _networkUtils;

    /**
     * Set before a token request starts and cleared in both fetchToken callbacks, so onStart and
     * the call-state listener can't start a second request while one is pending.
     */
    private boolean _isVerificationInProgress = false;

    /**
     * Call-state listener registered for the last dialed verification call, if any.
     */
    private PhoneStateListener _callStateListener;

    /**
     * The layout must be set and injected before setupButtonHandler runs, because it attaches its
     * listener to the injected _makeCallButton.
     */
    @Override
    protected void onReady(final Bundle savedInstanceState) {
        super.onReady(savedInstanceState);

        // Display the UP arrow
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setContentView(R.layout.signup_missed_call_verification_activity);
        ButterKnife.inject(this);

        _verifyingDialog = new ProgressDialog(this);
        _verifyingDialog.setMessage(getString(R.string.verifying));
        _verifyingDialog.setCancelable(false);
        _onboardingService = ServiceFactory.getOnboardingService();
        _networkUtils = NetworkUtils.getInstance(this);
        String mappingNumberStr = getIntent().getStringExtra(MAPPING_NUMBER);
        // Without the extra, the verification service supplies the mapping number for the
        // profile's primary number, turned into a string with String.valueOf.
        if (mappingNumberStr == null) {
            mappingNumberStr = String.valueOf(ServiceFactory.getVerificationService().getMappingNumber(ServiceFactory.getZeusService().getProfile().getPrimaryNumber()));
        }
        PhoneNumber mappingNumber = null;
        try {
            // The mapping number is expected in international format, so no default region is given
            mappingNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(mappingNumberStr, "ZZ");
        } catch (NumberParseException e) {
            // On a parse error the exception is only logged, and mappingNumber keeps its null
            // value when passed to setupButtonHandler.
            WiccaLogger.logE(LOG_TAG, e);
        }
        setupButtonHandler(mappingNumber);

        // Change UI for users in India
        final String isoCountry = ServiceFactory.getZeusService().getProfile().getPrimaryCountry();
        // For an "IN" primary country, the prompt, button and call texts are swapped and the "may
        // be charged" notice is hidden.
        if (isoCountry.equals("IN")) {
            TextView verifyPromptTextView = (TextView) findViewById(R.id.verify_prompt);
            verifyPromptTextView.setText(R.string.verify_prompt);

            Button makeCallButton = (Button) findViewById(R.id.make_call_btn);
            makeCallButton.setText(R.string.make_verification_call);

            TextView verifyFreeCallTextView = (TextView) findViewById(R.id.free_call);
            verifyFreeCallTextView.setText(R.string.verification_call);

            View verifyMayBeChargedView = findViewById(R.id.not_charged);
            verifyMayBeChargedView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is shown whenever a token fetch is due, but a request starts only if none is
        // already pending.
        if (ServiceFactory.getVerificationService().shouldFetchToken()) {
            this.showVerifyingDialog();

            // The verification call was already made, so try signing in
            if (!_isVerificationInProgress) {
                _isVerificationInProgress = true;
                this.trySigningIn();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops call-state updates for a listener still registered, because a call that ends after
        // this point would otherwise call trySigningIn on a destroyed activity.
        if (_callStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(_callStateListener, PhoneStateListener.LISTEN_NONE);
            _callStateListener = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation cancels onboarding in the same way as the back button, then
                // returns to the parent activity.
                ServiceFactory.getOnboardingService().cancelOnboarding();
                NavUtils.navigateUpFromSameTask(this);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        // Cancels onboarding, opens the enter-phone screen and finishes this activity before the
        // default back handling runs.
        this.resetAppStateAndStartSignupUpEnterPhoneActivity();
        super.onBackPressed();
    }

    private void showVerifyingDialog() {
        _verifyingDialog.show();
        int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(_verifyingDialog, color);
    }

    /**
     * Online, the token is requested at once. Offline, with the limit of 2 and a 5-second delay,
     * the first call schedules retry 1 and a still-offline retry schedules retry 2. If the network
     * is still down 5 seconds later, the count equals the limit and signIn runs anyway, about 10
     * seconds after the first try.
     */
    private void trySigningIn() {
        if (_networkUtils.isConnected()) {
            WiccaLogger.logD(LOG_TAG, "Network connection available. Trying to sign in.");
            this.signIn();
        } else {
            if (_numberOfRetrialsScheduled < MAX_NUMBER_OF_RETRIES) {
                WiccaLogger.logD(LOG_TAG, "Network connection unavailable. Scheduling sign in.");
                this.scheduleSignIn();
            } else {
                WiccaLogger.logD(LOG_TAG, "Exceeded maximum retries. Trying to sign in nevertheless");
                this.signIn();
            }
        }
    }

    @OnClick(R.id.contact_support_btn)
    void onSupportButtonClick() {
        // The support address depends on whether the profile is marked as India, and the user's
        // guid is passed with the email.
        final String guid = ServiceFactory.getZeusService().getProfile().getGuid();
        LogMailerUtil.sendSupportEmail(this, LogMailerUtil.getSupportEmailAddress(ServiceFactory.getZeusService().getProfile().isIndia()), guid);
    }

    private void scheduleSignIn() {
        // The count is raised when a retry is scheduled, not when it runs, so the limit applies to
        // scheduled attempts.
        _numberOfRetrialsScheduled++;
        ExecutorUtils.<Object>scheduleCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                trySigningIn();
                return null;
            }
        }, RETRIAL_TIME_DURATION_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Requests the token with the profile's guid, encrypted device id and primary number; the
     * second argument is passed as null.
     */
    private void signIn() {
        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        Futures.addCallback(ServiceFactory.getVerificationService().fetchToken(userProfile.getGuid(), null,
                DeviceIdUtil.getEncryptedDeviceId(this), userProfile.getPrimaryNumber()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void authToken) {
                // Both outcomes clear the guard, so a later onStart or call end can start a new
                // request.
                _isVerificationInProgress = false;
                dismissDialogAndStartTourActivity();
                // The pseudo-connection is created after navigation to the tour has been queued,
                // using the profile's guid and token.
                ServiceFactory.getVerificationService().createPseudoConnection(userProfile.getGuid(), userProfile.getToken());
            }

            @Override
            public void onFailure(Throwable reason) {
                _isVerificationInProgress = false;
                WiccaLogger.logD(LOG_TAG, "Could not get auth-token. Reason : " + reason);
                dismissDialogAndStartNumberVerificationFailedActivity();
            }
        });
    }

    private void dismissDialogAndStartTourActivity() {
        // The fetch callbacks and scheduled retries can run off the main thread, so dialog and
        // activity changes are posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.dismissDialog(_verifyingDialog);

                final Intent tourActivityIntent = new Intent(
                        SignupMCVerificationActivity.this,
                        BaseActivity.getTourActivityClass());

                // Clear the back stack so the sign-up flow is finished
                tourActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                tourActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // This activity is not finished explicitly; CLEAR_TASK together with NEW_TASK
                // removes it with the rest of the task.
                tourActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(tourActivityIntent);
            }
        });
    }

    private void dismissDialogAndStartNumberVerificationFailedActivity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIUtils.dismissDialog(_verifyingDialog);

                final Intent numberVerificationFailedActivity = new Intent(
                        SignupMCVerificationActivity.this,
                        NumberVerificationFailedActivity.class);

                numberVerificationFailedActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(numberVerificationFailedActivity);
                // Finishing here stops the back button from returning to the verifying screen once
                // the failure screen is shown.
                finish();
            }
        });
    }


    private void reInitiateSessionWithServer(final FutureCallback<Void> callback) {
        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        final String guid = userProfile.getGuid();
        // The callback is passed the ExecutorUtils.ui executor, unlike signIn, which adds its
        // callback without one.
        Futures.addCallback(ServiceFactory.getVerificationService().initiateSession(guid, userProfile.getPrimaryNumber()), callback, ExecutorUtils.ui);
    }

    private void setupButtonHandler(final PhoneNumber mappingNumber) {
        // Setup the function of the make-call button
        _makeCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup", "make_verification_call_clicked");
                // If the verification service needs no new session for the primary number, the
                // number captured in onReady is dialed straight away.
                if (!ServiceFactory.getVerificationService().isSessionNeeded(ServiceFactory.getZeusService().getProfile().getPrimaryNumber())) {
                    callNumberAndSetFlags(mappingNumber);
                } else {
                    if (NetworkUtils.getInstance(SignupMCVerificationActivity.this).isConnected()) {
                        // A blocking, non-cancelable dialog is shown while the session request
                        // runs, so the button can't be tapped again meanwhile.
                        final ProgressDialog progressDialog = new ProgressDialog(SignupMCVerificationActivity.this);
                        progressDialog.setMessage(getString(R.string.please_wait));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        int color = getResources().getColor(R.color.theme_color);
                        UIUtils.tintDialog(progressDialog, color);
                        reInitiateSessionWithServer(new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void sessionResponse) {
                                UIUtils.dismissDialog(progressDialog);
                                // After a new session the mapping number is read again from the
                                // verification service rather than reusing the one parsed in
                                // onReady.
                                final PhoneNumber mappingNumber = ServiceFactory.getVerificationService().getMappingNumber(ServiceFactory.getZeusService().getProfile().getPrimaryNumber());
                                callNumberAndSetFlags(mappingNumber);
                            }

                            @Override
                            public void onFailure(Throwable reason) {
                                WiccaLogger.logE(LOG_TAG, "Request to initiate session failed : " + reason);
                                UIUtils.dismissDialog(progressDialog);
                                // The error dialog is skipped if the activity is finishing, since
                                // the fragment manager would be used on a closing screen.
                                if (!SignupMCVerificationActivity.this.isFinishing()) {
                                    ErrorStatesManager.showGenericError(SignupMCVerificationActivity.this,
                                            getSupportFragmentManager());
                                }
                            }
                        });
                    } else {
                        // Offline, no session request is made; only a network error is shown.
                        ErrorStatesManager.showNetworkError(
                                SignupMCVerificationActivity.this,
                                getSupportFragmentManager()
                        );
                    }
                }
           }
        });
    }

    private void callNumberAndSetFlags(PhoneNumber mappingNumber) {
        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup", "mc_verification_number_dialed");

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any listener from an earlier tap is removed before a new one is made, so repeated taps
        // never leave two listeners calling trySigningIn.
        if (_callStateListener != null) {
            telephonyManager.listen(_callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        _callStateListener = new PhoneStateListener(){
            // Starts as IDLE so an IDLE report while no call is active is ignored; only a change
            // from a non-idle state back to idle counts as the call ending.
            private int _lastState = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                WiccaLogger.logD(LOG_TAG, "Call state changed. Number:" + incomingNumber + ", state:" + state);
                // For example, OFFHOOK while dialing followed by IDLE after hang-up matches here,
                // whereas IDLE followed by IDLE does not.
                if (state == TelephonyManager.CALL_STATE_IDLE &&
                        _lastState != TelephonyManager.CALL_STATE_IDLE) {
                    if (!_isVerificationInProgress) {
                        _isVerificationInProgress = true;
                        trySigningIn();
                    }

                    WiccaLogger.logD(LOG_TAG, "Un-registering listener");
                    // The listener removes itself after the first call end, so later calls on the
                    // device don't start more token requests.
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
                _lastState = state;
            }
        };
        // The listener is registered before dialing so the call's state changes are not missed.
        telephonyManager.listen(_callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        CallDialHelper.dial(this, mappingNumber);
        // Records with the verification service that the call was placed; shouldFetchToken is
        // consulted again in onStart.
        ServiceFactory.getVerificationService().setVerificationCallMade(true);
    }


    /**
     * Shared by the back button path; CLEAR_TOP keeps an existing enter-phone screen on top, and
     * this activity is finished.
     */
    private void resetAppStateAndStartSignupUpEnterPhoneActivity() {
        // Reset the app state
        ServiceFactory.getOnboardingService().cancelOnboarding();

        // Navigate back appropriately
        final Intent enterPhoneIntent = new Intent(this, SignupEnterPhoneActivity.class);
        enterPhoneIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(enterPhoneIntent);
        finish();
    }
}
