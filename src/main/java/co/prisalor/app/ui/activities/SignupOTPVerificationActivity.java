/*
 * Drives the signup step where the user enters a one-time code sent to their primary phone number.
 * Setup disables both buttons, shows the number being verified, enables verify only while the code
 * field holds non-blank text, and starts a one-minute countdown that unlocks resending. Verify
 * sends the code, the guid, the encrypted device id and the number to the verification service,
 * and on success opens the tour activity in a new cleared task. Resend asks for a new session and
 * restarts the countdown. Leaving by back or up cancels onboarding.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.TimeoutException;

public class SignupOTPVerificationActivity extends BaseActivity {


    /**
     * Resend lockout length in milliseconds, so one minute from each start of the countdown.
     */
    private static final int TIME_OUT_DURATION_FOR_RESENDING_OTP = 60000;
    /**
     * Holds the single active countdown so it can be cancelled before a restart and in onDestroy,
     * which stops ticks from touching the button after the screen is gone.
     */
    private CountDownTimer _countDownTimer;
    Button _resendCodeButton;
    private Button _verifyButton;

    @Override
    public void onReady(Bundle savedInstanceState) {
        // The layout is inflated after the superclass setup, and the buttons are looked up before
        // setupUi because every setup step reads these fields.
        super.onReady(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.signup_verification_activity);

        _verifyButton = (Button) findViewById(R.id.verify_button);
        _resendCodeButton = (Button) findViewById(R.id.resend_code_button);

        setupUi();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isViewHandled;

        int id = item.getItemId();
        // Both the up arrow here and the back key cancel onboarding before leaving, so either exit
        // path leaves no half-finished onboarding behind.
        if (id == android.R.id.home) {
            ServiceFactory.getOnboardingService().cancelOnboarding();
            NavUtils.navigateUpFromSameTask(this);
            isViewHandled = true;
        } else {
            isViewHandled = super.onOptionsItemSelected(item);
        }
        return isViewHandled;
    }

    @Override
    public void onBackPressed() {
        ServiceFactory.getOnboardingService().cancelOnboarding();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (_countDownTimer != null) {
            _countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void setupUi() {
        // Order matters: the button listeners and initial disabled states are set first, and the
        // countdown starts last so its ticks always find a disabled resend button to label.
        setupButtonActions();
        setupTextField();
        setupFormField();
        startResendOTPButtonCounter();
    }

    final void startResendOTPButtonCounter()
    {
        if (_countDownTimer != null) {
            _countDownTimer.cancel();
        }
        // Ticks every 100 ms, which keeps the label close to real time.
        _countDownTimer = new CountDownTimer(TIME_OUT_DURATION_FOR_RESENDING_OTP, 100) {

            public void onTick(long millisUntilFinished) {
                TaggerString resendButtonTextFormat = TaggerString.from(getString(R.string.resend_code_in_s));
                // round partial seconds up
                long seconds = millisUntilFinished/1000;
                // For example, 59950 ms left gives 59 whole seconds, and the 950 ms remainder adds
                // one to show 60. With 59050 ms left the 50 ms remainder is under 100, so the
                // label shows 59.
                if(millisUntilFinished % 1000 >= 100)
                    seconds += 1;
                resendButtonTextFormat.with("time",seconds);
                _resendCodeButton.setText(resendButtonTextFormat.format());
            }

            // Only the countdown's finish re-enables resend after the initial disable in
            // setupButtonActions, so the user cannot ask for a new code before the timeout.
            public void onFinish() {
                _resendCodeButton.setText(R.string.resend_code);
                _resendCodeButton.setEnabled(true);
            }
        }.start();
    }

    private void setupTextField() {
        TextView verifyingNumber = (TextView) findViewById(R.id.verifying_number);
        // Reads the number from the stored profile, the same number later sent to the verification
        // calls.
        PhoneNumber phoneNumber = ServiceFactory.getZeusService().getProfile().getPrimaryNumber();
        verifyingNumber.setText(phoneNumber.getFullNumber());
    }

    private void setupFormField() {
        final EditText verificationCode = (EditText) findViewById(R.id.verification_code);
        verificationCode.addTextChangedListener(getTextChangedListener());
    }

    private void setupButtonActions() {
        _verifyButton.setOnClickListener(view -> {
            // Without a connection only the network error is shown. The button stays enabled and
            // no request is made.
            if (!NetworkUtils.getInstance(SignupOTPVerificationActivity.this).isConnected()) {
                ErrorStatesManager.showNetworkError(SignupOTPVerificationActivity.this, getSupportFragmentManager());
            } else {
                // Disabled for the duration of the request so repeated taps cannot send the code
                // twice. After a failure it is enabled again only when the code text changes,
                // through the text watcher.
                _verifyButton.setEnabled(false);
                EditText verificationCodeField = (EditText) findViewById(R.id.verification_code);
                String verificationCode = verificationCodeField.getText().toString();
                ProgressDialog progressDialog = ProgressDialog.show(SignupOTPVerificationActivity.this,
                        getString(R.string.please_wait),
                        getString(R.string.verifying));
                // A non-cancelable dialog blocks the screen until one of the callbacks dismisses
                // it.
                progressDialog.setCancelable(false);
                UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                Futures.addCallback(ServiceFactory.getVerificationService().fetchToken(userProfile.getGuid(), verificationCode,
                        DeviceIdUtil.getEncryptedDeviceId(SignupOTPVerificationActivity.this), userProfile.getPrimaryNumber()), new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // The callbacks may run off the main thread, so all view and dialog work
                        // is posted with runOnUiThread.
                        runOnUiThread(() -> {
                            UIUtils.dismissDialog(progressDialog);
                            Intent intent = new Intent(SignupOTPVerificationActivity.this, BaseActivity.getTourActivityClass());
                            // NEW_TASK combined with CLEAR_TASK starts the tour as the root of a
                            // fresh task, so back from it cannot return to the signup screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        });
                    }

                    @Override
                    public void onFailure(Throwable status) {
                        runOnUiThread(() -> {
                            UIUtils.dismissDialog(progressDialog);
                            // Error dialogs use the fragment manager, so they are skipped once the
                            // activity is finishing.
                            if (!SignupOTPVerificationActivity.this.isFinishing()) {
                                // A timeout is reported as a generic error. Any other failure is
                                // treated as a wrong code.
                                if (status instanceof TimeoutException) {
                                    ErrorStatesManager.showGenericError(SignupOTPVerificationActivity.this, getSupportFragmentManager());
                                } else {
                                    ErrorStatesManager.showWrongVerificationCodeError(SignupOTPVerificationActivity.this, getSupportFragmentManager());
                                }
                            }
                        });
                    }
                });
            }
        });
        // Verify starts disabled because the code field starts empty. The text watcher turns it
        // on.
        _verifyButton.setEnabled(false);

        _resendCodeButton.setOnClickListener(view -> {
            if (!NetworkUtils.getInstance(SignupOTPVerificationActivity.this).isConnected()) {
                ErrorStatesManager.showNetworkError(SignupOTPVerificationActivity.this, getSupportFragmentManager());
            } else {
                final ProgressDialog progressDialog = ProgressDialog.show(SignupOTPVerificationActivity.this,
                        getString(R.string.please_wait),
                        getString(R.string.sending_code));
                progressDialog.setCancelable(false);
                UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                // Disabled before the request starts, so a callback that runs at once can still
                // re-enable it on failure.
                _resendCodeButton.setEnabled(false);
                // initiateSession asks the server to send a fresh code to the profile's primary
                // number.
                Futures.addCallback(ServiceFactory.getVerificationService().initiateSession(userProfile.getGuid(), userProfile.getPrimaryNumber()), new FutureCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        runOnUiThread(() -> {
                            UIUtils.dismissDialog(progressDialog);
                            Toast.makeText(SignupOTPVerificationActivity.this, R.string.verification_code_resent_successfully, Toast.LENGTH_SHORT).show();
                            // The countdown is restarted after each successful resend; any
                            // previous timer is cancelled first.
                            startResendOTPButtonCounter();
                        });
                    }

                    @Override
                    public void onFailure(Throwable status) {
                        runOnUiThread(() -> {
                            // The dialog is always dismissed, even when the activity is finishing,
                            // so it is not left attached to a window that is going away.
                            UIUtils.dismissDialog(progressDialog);
                            if (!SignupOTPVerificationActivity.this.isFinishing()) {
                                ErrorStatesManager.showGenericError(SignupOTPVerificationActivity.this, getSupportFragmentManager());
                            }
                            // A failed resend makes the button usable again at once instead of
                            // waiting for a new countdown.
                            _resendCodeButton.setEnabled(true);
                        });
                    }
                });
            }
        });
        // Resend starts disabled, and the countdown started at the end of setupUi enables it when
        // it finishes.
        _resendCodeButton.setEnabled(false);
    }

    private TextWatcher getTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final EditText verificationCode = (EditText) findViewById(R.id.verification_code);
                // Whitespace-only input counts as empty. For example, "  " trims to length 0 and
                // keeps verify disabled, while " 12 " enables it. The code sent to the server is
                // the untrimmed text.
                boolean enabled = verificationCode.getText().toString().trim().length() > 0;
                _verifyButton.setEnabled(enabled);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }
}
