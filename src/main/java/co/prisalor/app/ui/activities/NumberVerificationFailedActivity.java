/*
 * Handles a failed phone number verification, letting the user retry by calling a verification
 * number, edit the number or mail support. A retry dials a mapping number, after first starting a
 * session when one is needed, and listens for that call to end. trySigningIn runs when the call
 * ends, or in onStart when the verification service still wants a token; it fetches an auth token
 * and opens the tour on success. The shared _isVerificationInProgress flag keeps those two paths
 * from fetching at once. _phoneStateListener is the single call listener, replaced on each dial
 * and removed in onDestroy.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import co.prisalor.R;
import co.prisalor.app.CallDialHelper;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.app.zeus.ZeusService;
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

public class NumberVerificationFailedActivity extends BaseActivity {

    static final String LOG_TAG = NumberVerificationFailedActivity.class.getSimpleName();

    @SuppressWarnings("FieldCanBeLocal")
    ProgressDialog _progressDialog;

    OnboardingService _onboardingService;

    /**
     * Set before a token fetch starts and cleared in both callbacks; onStart and the call-end
     * listener read it so that only one fetch runs at a time.
     */
    boolean _isVerificationInProgress = false;

    PhoneStateListener _phoneStateListener;

    @Override
    protected void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        _progressDialog = new ProgressDialog(this);
        _progressDialog.setMessage(getString(R.string.verifying));
        _progressDialog.setCancelable(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.number_verification_failed_activity);
        ButterKnife.inject(this);

        ZeusService zeusService = ServiceFactory.getZeusService();
        String isoCountryCode = zeusService.getProfile().getPrimaryCountry();
        if ("IN".equals(isoCountryCode)) {
            findViewById(R.id.free_call).setVisibility(View.GONE);
        }
        _onboardingService = ServiceFactory.getOnboardingService();
        setupTextView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The dialog is shown whenever a token is still wanted, even if a fetch is already
        // running, so returning to the screen mid-fetch still shows it; only the fetch itself is
        // guarded by the flag.
        if (ServiceFactory.getVerificationService().shouldFetchToken()) {
            showVerifyingDialog();

            if (!_isVerificationInProgress) {
                _isVerificationInProgress = true;
                trySigningIn();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (_phoneStateListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Unregistering with LISTEN_NONE stops call-state callbacks that would otherwise still
            // call trySigningIn after the activity is destroyed.
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
            _phoneStateListener = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasClickHandled;

        if (item.getItemId() == android.R.id.home) {
            // Leaving by Up also cancels the onboarding flow before navigating to the declared
            // parent.
            _onboardingService.cancelOnboarding();
            NavUtils.navigateUpFromSameTask(this);
            wasClickHandled = true;
        } else {
            wasClickHandled = super.onOptionsItemSelected(item);
        }

        return wasClickHandled;
    }

    private void showVerifyingDialog() {
        _progressDialog.show();

        int themeColor = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(_progressDialog, themeColor);
    }

    private void trySigningIn() {
        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        // fetchToken receives the profile guid, a null second argument, the encrypted device id
        // and the primary number. The callback is added without an executor, so Guava runs it on
        // whichever thread completes the future; the success path posts its dialog dismissal and
        // navigation with runOnUiThread.
        Futures.addCallback(ServiceFactory.getVerificationService().fetchToken(userProfile.getGuid(), null,
                DeviceIdUtil.getEncryptedDeviceId(this), userProfile.getPrimaryNumber()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void authToken) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.dismissDialog(_progressDialog);
                        startTourActivity();
                    }
                });
                // The pseudo connection is created with the profile's guid and token right after
                // the UI work is posted. The flag is then cleared so a later call end or onStart
                // can fetch again.
                ServiceFactory.getVerificationService().createPseudoConnection(userProfile.getGuid(), userProfile.getToken());
                _isVerificationInProgress = false;
            }

            @Override
            public void onFailure(Throwable requestStatus) {
                WiccaLogger.logE(LOG_TAG, "Authentication token could not be fetched. Reason : " + requestStatus);
                UIUtils.dismissDialog(_progressDialog);
                // The error dialog is only shown while the fragment manager is not destroyed,
                // since committing a fragment to a destroyed manager throws.
                if (!getSupportFragmentManager().isDestroyed()) {
                    ErrorStatesManager.showGenericError(NumberVerificationFailedActivity.this, getSupportFragmentManager());
                }
                _isVerificationInProgress = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the edit button: onboarding is cancelled and the phone entry screen is
        // opened before the default back handling runs.
        resetAppStateAndStartSignupUpEnterPhoneActivity();
        super.onBackPressed();
    }

    @SuppressWarnings("UnusedDeclaration")
    @OnClick(R.id.try_again_button)
    void handleTryAgainClick() {
        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup", "verification_try_again_clicked");
        NetworkUtils networkUtils = NetworkUtils.getInstance(this);

        // Without a connection no session or call is attempted, and the network error is shown
        // instead.
        if (networkUtils.isConnected()) {
            ZeusService zeusService = ServiceFactory.getZeusService();
            UserProfile userProfile = zeusService.getProfile();
            // When the verification service needs a session for this number, the mapping number is
            // dialed only after initiateSession succeeds; its callbacks are given the
            // ExecutorUtils.ui executor.
            if (ServiceFactory.getVerificationService().isSessionNeeded(userProfile.getPrimaryNumber())) {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                int themeColor = getResources().getColor(R.color.theme_color);
                UIUtils.tintDialog(progressDialog, themeColor);

                Futures.addCallback(ServiceFactory.getVerificationService().initiateSession(userProfile.getGuid(), userProfile.getPrimaryNumber()),
                        new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                UIUtils.dismissDialog(progressDialog);

                                callNumber(ServiceFactory.getVerificationService().getMappingNumber(userProfile.getPrimaryNumber()));
                            }

                            @Override
                            public void onFailure(Throwable result) {
                                UIUtils.dismissDialog(progressDialog);

                                if (!getSupportFragmentManager().isDestroyed()) {
                                    ErrorStatesManager.showGenericError(NumberVerificationFailedActivity.this, getSupportFragmentManager());
                                }
                            }
                        }, ExecutorUtils.ui);
            } else {
                // Without a session, the mapping number is turned into a string and reparsed with
                // region "ZZ"; if parsing throws, the error is logged and nothing is dialed.
                String mappingNumber = String.valueOf(ServiceFactory.getVerificationService().getMappingNumber(userProfile.getPrimaryNumber()));
                try {
                    PhoneNumber phoneNumber = PhoneNumberBoilingUtils.parseToPhoneNumber(mappingNumber, "ZZ");
                    callNumber(phoneNumber);
                } catch (NumberParseException ex) {
                    WiccaLogger.logE(LOG_TAG, ex);
                }
            }
        } else {
            ErrorStatesManager.showNetworkError(NumberVerificationFailedActivity.this, getSupportFragmentManager());
        }
    }

    @OnClick(R.id.edit_button)
    void resetAppStateAndStartSignupUpEnterPhoneActivity() {
        _onboardingService.cancelOnboarding();
        // CLEAR_TOP returns to an existing SignupEnterPhoneActivity in the back stack if there is
        // one, and finish removes this screen.
        Intent intent = new Intent(this, SignupEnterPhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @OnClick(R.id.contact_support_btn)
    void onSupportButtonClick() {
        String userGuid = ServiceFactory.getZeusService().getProfile().getGuid();
        // The support address depends on whether the profile is for India, and the user's guid is
        // passed along with the email.
        LogMailerUtil.sendSupportEmail(this, LogMailerUtil.getSupportEmailAddress(ServiceFactory.getZeusService().getProfile().isIndia()), userGuid);
    }

    private void callNumber(PhoneNumber phoneNumber) {
        AnalyticsTracker.getInstance().trackEventWithoutLabel("client_signup", "mc_verification_number_dialed");

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Any listener from an earlier dial is unregistered first, so two listeners never both
        // start a sign-in when a call ends.
        if (_phoneStateListener != null) {
            telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        _phoneStateListener = new PhoneStateListener() {
            // Starting at IDLE matters because listen reports the current state right away; that
            // first IDLE is not a transition, so it does not trigger sign-in.
            private int   _lastState   = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                WiccaLogger.logD(LOG_TAG, "Call state changed. Number:" + incomingNumber + ", state:" + state);

                // Verification call ended: try signing in and stop listening
                if (state == TelephonyManager.CALL_STATE_IDLE && _lastState != TelephonyManager.CALL_STATE_IDLE) {
                    if (!_isVerificationInProgress) {
                        _isVerificationInProgress = true;
                        trySigningIn();
                    }
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
                _lastState = state;
            }
        };
        // Listening starts before dialing so the OFFHOOK state of the verification call is seen.
        telephonyManager.listen(_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        CallDialHelper.dial(NumberVerificationFailedActivity.this, phoneNumber);
        // The service is told a verification call was made once dial is requested; whether the
        // call connected is not checked.
        ServiceFactory.getVerificationService().setVerificationCallMade(true);
    }

    private void setupTextView() {
        TextView phoneNumberTextView = (TextView) findViewById(R.id.verifying_number);

        ZeusService zeusService = ServiceFactory.getZeusService();
        UserProfile userProfile = zeusService.getProfile();
        // Shows the full form of the primary number being verified.
        String fullNumber = userProfile.getPrimaryNumber().getFullNumber();
        phoneNumberTextView.setText(fullNumber);
    }

    final void startTourActivity(){
        final Intent intent = new Intent(this, getTourActivityClass());
        // NEW_TASK with CLEAR_TASK clears the current task, so the tour becomes its root and Back
        // does not return to verification; the target class comes from getTourActivityClass.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
