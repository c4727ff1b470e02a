/*
 * Verifies a phone number either while signing up or when adding a number, choosing between a
 * missed-call screen and an OTP screen according to what the verification service reports for that
 * number. On creation it reads the number and mode from the intent, opens a verification session
 * and starts a 60-second lock on resending. Verification is triggered by an OTP arriving through
 * the service's event, by onStart when the service asks for a token and has not recorded a
 * failure, or by the user confirming the IMEI dialog, granting permissions and the service's
 * performVerification succeeding. All of these pass through startVerification, whose
 * isVerificationInProgress flag lets one attempt run at a time. That attempt either signs in,
 * retrying while offline, or verifies the code for an added number. Results come back on the UI
 * executor and lead to the tour on a cleared task, a RESULT_OK finish, or an error screen.
 */
package co.prisalor.app.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.permissionUtils.PermissionManager;
import co.prisalor.app.services.VerificationService;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.DeviceIdUtil;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;
import co.prisalor.zeus.exceptions.AbuseAttemptedException;
import co.prisalor.zeus.exceptions.InvalidSessionException;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Activity to verify the registered number using missed call or OTP.
 *
 * Missed Call Verification Flow:
 * ==============================
 *
 * 1. Call `startVerification()` in `verifyWithPermissions()`
 * 2. `startVerification()` - checks if `sign in` or `add number` call should be used.
 *    If sign in is used it is called `attemptSignIn()` which checks if connection
 *    is available or not and based in that invokes `signIn()` or retries after sometime.
 *    `signIn()` fetches the user profile and calls sign in
 *    from verification service.
 */
public class NumberVerificationActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Intent extra with the number as a string; when it is absent, onCreateActivity falls back to
     * the profile's primary number.
     */
    public static final String NUMBER_TO_BE_VERIFIED = "number_to_be_verified";
    /**
     * Intent extra selecting the sign-in flow (true, the default) or the add-number flow, which
     * finishes with a result instead.
     */
    public static final String IS_SIGN_UP_VERIFICATION = "is_sign_up_verification";

    private static final String REGISTRATION_SUPPORT_EMAIL_ADDRESS = "registrations@company.example";

    /**
     * Delay between sign-in retries made while the device is offline.
     */
    private static final int RETRIAL_TIME_DURATION_IN_SECONDS = 5;
    /**
     * With 2, an offline attempt is rescheduled at most twice before signIn runs anyway. First
     * try: count 0 < 2, so schedule and count becomes 1. After 5 s: 1 < 2, so schedule and count
     * becomes 2. After 5 s more: 2 < 2 is false, so sign in, about 10 s late.
     */
    private static final int MAX_NUMBER_OF_RETRIES = 2;

    private static final String LOG_TAG = NumberVerificationActivity.class.getSimpleName();
    private static final String VERIFICATION_SUPPORT_EMAIL_ADDRESS = "verification@company.example";

    /**
     * Resend lock in milliseconds: 60000 is one minute, counted down on the resend button.
     */
    private static final int TIME_OUT_DURATION_FOR_RESENDING_OTP = 60000;

    /**
     * Indexes passed to viewFlipper.setDisplayedChild, so they must match the order of the
     * flipper's children in number_verification_activity.
     */
    private static final int MISSED_CALL_VERIFICATION_CHILD = 0;
    private static final int OTP_VERIFICATION_CHILD = 1;
    private static final int VERIFICATION_FAILED_CHILD = 2;

    Button resendCodeButton;

    TextView otpVerifyNumberTextView;
    TextView verifyNumberTextView;

    ViewFlipper viewFlipper;

    /**
     * Holds the verification code, typed by the user or filled in from the OTP event;
     * getVerificationCode reads it for both signIn and addNumber.
     */
    EditText verificationCodeTextView;

    Button verifyButton;

    /**
     * Parsed once in onCreateActivity and used for the session, performVerification, verifyCode
     * and display; signIn sends the profile's primary number instead.
     */
    private PhoneNumber numberToBeVerified;

    private NetworkUtils networkUtils;

    private PermissionManager permissionManager;

    private VerificationService verificationService;

    /**
     * Non-cancelable dialog shown while signIn waits for fetchToken.
     */
    private ProgressDialog verifyingDialog;

    /**
     * Non-cancelable dialog shown while a session is initiated or addNumber waits for verifyCode.
     */
    private ProgressDialog progressDialog;

    private boolean isSignUpVerification;

    // EventHandler to receive OTP codes from the verification service
    private EventHandler<String> otpReceivedEventHandler;

    // Used to keep track of number of retrials made in a network failure scenario.
    private int numberOfRetrialsScheduled = 0;

    // Preventing concurrent operations
    private volatile boolean isVerificationInProgress = false;

    /**
     * Decided once from the service; it picks the displayed child, the tracked screen name and how
     * failures are reported.
     */
    private VerificationService.VerificationType verificationType;

    /**
     * Kept so onDestroy can cancel it; onResendClicked replaces it, which only happens after
     * onFinish has enabled the button.
     */
    private CountDownTimer resendCountdownTimer;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // The base setup runs before the service is reset and the intent is read.
        super.onCreateActivity(savedInstanceState);
        verificationService = ServiceFactory.getVerificationService();
        networkUtils = NetworkUtils.getInstance(this);
        permissionManager = new PermissionManager(this);
        // Clears the service's verification state before the type is looked up and before onStart
        // reads shouldFetchToken and isVerificationFailed.
        verificationService.resetVerificationState();

        setContentView(R.layout.number_verification_activity);
        Intent data = getIntent();
        isSignUpVerification = data.getBooleanExtra(IS_SIGN_UP_VERIFICATION, true);
        String numberToBeVerifiedString = data.getStringExtra(NUMBER_TO_BE_VERIFIED);
        // No number in the intent, so the profile's primary number is verified.
        if (numberToBeVerifiedString == null) {
            numberToBeVerifiedString = ServiceFactory.getZeusService().getProfile().getPrimaryNumber().getFormattedNumber();
        }
        numberToBeVerified = PhoneNumber.parse(numberToBeVerifiedString);
        verificationType = verificationService.getVerificationType(numberToBeVerified);

        WiccaLogger.debug(LOG_TAG, "Number to be verified: " + numberToBeVerified);
        WiccaLogger.debug(LOG_TAG, "Verification method: "  + verificationType);
        WiccaLogger.debug(LOG_TAG, "Is signup: "  + isSignUpVerification);

        // Any type other than OTP is tracked as the missed-call screen.
        String screenName= verificationType == VerificationService.VerificationType.OTP ?
                "signup_otp_verification" : "signup_mc_verification";
        AnalyticsTracker.getInstance().trackScreenView(screenName);

        // Views must be bound before the listener, timer and enablement calls below touch them.
        ButterKnife.inject(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Stored in a field so onDestroy can remove this same handler instance; the event is
        // handled through runOnUiThread because it may not arrive on the UI thread.
        otpReceivedEventHandler = new EventHandler<String>() {
            @Override
            public void onEvent(String otpCode) {
                handleOtpReceived(otpCode);
            }
        };
        ServiceFactory.getVerificationService().otpReceivedEvent.addHandler(otpReceivedEventHandler);

        // The lock starts together with the first code request sent at the end of this method.
        startResendCountdown();

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResendClicked(view);
            }
        });

        verifyingDialog = new ProgressDialog(this);
        verifyingDialog.setMessage(getString(R.string.verifying));
        verifyingDialog.setCancelable(false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        // Resend stays disabled until the timer's onFinish; verify stays disabled until the field
        // has text.
        resendCodeButton.setEnabled(false);
        verifyButton.setEnabled(false);

        verificationCodeTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any non-empty input enables verify; length and format are not checked here.
                if (charSequence.length() > 0) {
                    verifyButton.setEnabled(true);
                } else {
                    verifyButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // First session request; a failure ends the activity through the generic error dialog.
        sendVerificationRequest();
    }


    private void handleOtpReceived(final String code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setVerificationCodeText both fills the field and starts verification.
                setVerificationCodeText(code);
            }
        });
    }

    /**
     * Sets the code and starts verification unless the activity is finishing.
     */
    final void setVerificationCodeText(String code) {
        // Skips events that arrive after finish has been called, for example while onboarding is
        // being cancelled.
        if (!isFinishing()) {
            verificationCodeTextView.setText(code);
            startVerification();
        }
    }

    private void onResendClicked(View view) {
        // Disabled first so a second tap cannot send another request before the new countdown
        // begins.
        resendCodeButton.setEnabled(false);
        sendVerificationRequest();
        startResendCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so a failure the service recorded while the activity was in the
        // background shows the failed screen.
        updateVerificationView();
    }

    @Override
    protected void onStart() {
        // Uses the base class's analytics-free start; onStop pairs it with onStopWithoutAnalytics.
        super.onStartWithoutAnalytics();

        boolean shouldAuthenticate = verificationService.shouldFetchToken();
        boolean hasVerificationFailed = verificationService.isVerificationFailed();

        WiccaLogger.debug(LOG_TAG, "shouldAuthenticate: " + shouldAuthenticate);
        WiccaLogger.debug(LOG_TAG, "hasVerificationFailed: " + hasVerificationFailed);

        // Verification resumes on each start while the service wants a token and has not recorded
        // a failure; the in-progress flag prevents a duplicate attempt.
        if (shouldAuthenticate && !hasVerificationFailed) {
            startVerification();
        }
    }

    @Override
    protected void onStop() {
        super.onStopWithoutAnalytics();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops onTick from writing to the button after the activity is destroyed.
        if (resendCountdownTimer != null) {
            resendCountdownTimer.cancel();
        }
        if (ServiceFactory.getVerificationService() != null) {
            // Detaches the handler so later OTP events do not reach this destroyed activity.
            ServiceFactory.getVerificationService().otpReceivedEvent.removeHandler(otpReceivedEventHandler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home ) {
            // Leaving during sign-up cancels onboarding as a whole; in the add-number flow the
            // activity just finishes.
            if (isSignUpVerification) {
                ServiceFactory.getOnboardingService().cancelOnboarding();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isSignUpVerification) {
            ServiceFactory.getOnboardingService().cancelOnboarding();
        }
        super.onBackPressed();
    }

    private void sendVerificationRequest() {
        // The GUID is read from the profile, while the number comes from numberToBeVerified.
        String guid = ServiceFactory.getZeusService().getProfile().getGuid();

        showProgressDialog();
        Futures.addCallback(verificationService.initiateSession(guid, numberToBeVerified), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                UIUtils.dismissDialog(progressDialog);
            }

            @Override
            public void onFailure(Throwable t) {
                UIUtils.dismissDialog(progressDialog);
                // The returned dialog treats both cancel and dismiss as leaving: onboarding is
                // cancelled during sign-up, otherwise RESULT_FAILED is set before finishing.
                ErrorStatesManager.showGenericError(NumberVerificationActivity.this, getSupportFragmentManager()).setDialogInterface(new DialogInterface() {
                    @Override
                    public void cancel() {
                        finishActivity();
                    }

                    @Override
                    public void dismiss() {
                        finishActivity();
                    }

                    private void finishActivity() {
                        if (isSignUpVerification) {
                            ServiceFactory.getOnboardingService().cancelOnboarding();
                        } else {
                            setResult(NumberAdditionActivity.RESULT_FAILED);
                        }
                        finish();
                    }
                });
            }
        }, ExecutorUtils.ui);
    }

    private String getVerificationCode() {
        return verificationCodeTextView.getText().toString();
    }

    /**
     * The missed-call type shows the failed screen only when the service has recorded a failure;
     * the OTP type always shows the code-entry screen with the number filled in.
     */
    private void updateVerificationView() {
        String formattedNumber = numberToBeVerified.getFormattedNumber();
        switch (verificationType) {
            case MISSED_CALL:
                if (verificationService.isVerificationFailed()) {
                    verifyNumberTextView.setText(formattedNumber);
                    viewFlipper.setDisplayedChild(VERIFICATION_FAILED_CHILD);
                } else {
                    viewFlipper.setDisplayedChild(MISSED_CALL_VERIFICATION_CHILD);
                }
                break;
            case OTP:
                viewFlipper.setDisplayedChild(OTP_VERIFICATION_CHILD);

                verifyNumberTextView.setText(formattedNumber);
                otpVerifyNumberTextView.setText(formattedNumber);
                break;
        }
    }

    /**
     * Schedules another sign in attempt when there is
     * no network connection.
     */
    private void scheduleRetry() {
        // Counted before scheduling, so attemptSignIn sees the new total when the retry fires.
        numberOfRetrialsScheduled++;
        // The callable runs after the delay off the UI thread; attemptSignIn then posts signIn
        // back to the UI thread.
        ExecutorUtils.scheduleCallable(new Callable<Object>() {
            @Override
            public Object call() {
                return runSignInRetry();
            }
        }, RETRIAL_TIME_DURATION_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns null only because the Callable needs a value; its real work is calling
     * attemptSignIn.
     */
    final Object runSignInRetry() {
        attemptSignIn();
        return null;
    }

    private void showVerifyingDialog() {
        verifyingDialog.show();
        int accent = getResources().getColor(R.color.theme_color);
        // Tinted after show, since the dialog's widgets are created when it is shown.
        UIUtils.tintDialog(verifyingDialog, accent);
    }

    private void showProgressDialog() {
        progressDialog.show();
        int accent = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(progressDialog, accent);
    }

    /**
     * @see verification service fetchToken() method.
     */
    private void attemptSignIn() {
        // Network is checked on every attempt, including scheduled retries; once the retry limit
        // is reached, sign-in is tried even while offline.
        if (networkUtils.isNetworkConnected()) {
            WiccaLogger.debug(LOG_TAG, "Network connection available. Trying to sign in.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signIn();
                }
            });
        } else if (numberOfRetrialsScheduled < MAX_NUMBER_OF_RETRIES) {
            WiccaLogger.debug(LOG_TAG, "Network connection unavailable. Scheduling sign in.");
            scheduleRetry();
        } else {
            WiccaLogger.debug(LOG_TAG, "Exceeded maximum retries. Trying to sign in nevertheless");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signIn();
                }
            });
        }
    }

    /**
     * Uses the code typed in the field and the number from the user profile, not
     * numberToBeVerified. On success, control moves to the tour on a cleared task.
     */
    final void signIn() {
        // The progress dialog is shown before the request and dismissed in both callbacks.
        showVerifyingDialog();
        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        String uid = DeviceIdUtil.getEncryptedDeviceId(this);
        WiccaLogger.debug(LOG_TAG, "Computed device ID: " + uid);
        // The encrypted device ID is stored on the profile before fetchToken receives the same
        // value.
        userProfile.setDeviceId(uid);
        // Sends the typed code with the profile's GUID and primary number, not numberToBeVerified.
        Futures.addCallback(verificationService.fetchToken(userProfile.getGuid(), getVerificationCode(), uid,
                userProfile.getPrimaryNumber()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                isVerificationInProgress = false;

                UIUtils.dismissDialog(verifyingDialog);
                // Uses the token read from the profile after fetchToken succeeds, then moves to
                // the tour.
                verificationService.createPseudoConnection(userProfile.getGuid(), userProfile.getToken());
                openTourActivity();
            }

            @Override
            public void onFailure(Throwable t) {
                isVerificationInProgress = false;

                UIUtils.dismissDialog(verifyingDialog);
                handleVerificationError(t);
            }
        }, ExecutorUtils.ui);
    }

    /**
     * Handles a failed sign in.
     */
    private void handleVerificationError(Throwable t) {
        UIUtils.dismissDialog(verifyingDialog);

        // Abuse leads to the support dialog, and an invalid session to the wrong-code error; any
        // other failure follows the verification type.
        if (t instanceof AbuseAttemptedException) {
            showSupportDialog();
        } else if(t instanceof InvalidSessionException) {
            ErrorStatesManager.showWrongVerificationCodeError(this, getSupportFragmentManager());
        } else {
            switch (verificationType) {
                case OTP:
                    ErrorStatesManager.showWrongVerificationCodeError(this, getSupportFragmentManager());
                    break;
                case MISSED_CALL:
                    showVerificationFailed();
                    break;
            }
        }
    }

    private void showVerificationFailed() {
        // Switches the flipper to the failed screen and shows which number failed.
        viewFlipper.setDisplayedChild(VERIFICATION_FAILED_CHILD);
        verifyNumberTextView.setText(numberToBeVerified.getFormattedNumber());
    }

    /**
     * Shows a dialog asking the user to contact support.
     */
    private void showSupportDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.oops));

        alertDialog.setMessage(getString(R.string.something_wrong_contact_support));

        // Contact support mails the registration support address; cancel just closes the dialog.
        alertDialog.setPositiveButton(getString(R.string.contact_support),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendRegistrationLogs(NumberVerificationActivity.this, dialog, which);
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelDialog(dialog, which);
            }
        });

        alertDialog.create().show();
    }

    private static void sendRegistrationLogs(Context activity, DialogInterface dialog, int which) {
        // Passes the profile GUID with the registration support address.
        LogMailerUtil.sendSupportEmail(activity, REGISTRATION_SUPPORT_EMAIL_ADDRESS,
                ServiceFactory.getZeusService().getProfile().getGuid());
    }

    static void cancelDialog(DialogInterface dialog, int which) {
        // Cancelling closes the dialog with no further action.
        dialog.cancel();
    }

    private void showImeiDialog(final Runnable runnable) {
        // The runnable runs only from the positive button; the negative button leaves verification
        // unstarted.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.imei_dialog_heading))
                .setMessage(getString(R.string.imei_dialog_content))
                .setPositiveButton(getString(R.string.imei_dialog_positive_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runAfterConfirm(runnable, dialog, which);
                            }
                        })
                .setNegativeButton(getString(R.string.imei_dialog_negative_btn),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ignoreDialog(dialog, which);
                            }
                        })
                .show();
    }

    private static void runAfterConfirm(Runnable runnable, DialogInterface dialog, int which) {
        runnable.run();
    }

    static void ignoreDialog(DialogInterface dialog, int which) {
        /* Ignore dialog */
    }

    private void openTourActivity() {
        // NEW_TASK together with CLEAR_TASK starts the tour as the root of a new task, so back
        // cannot return to verification.
        Intent intent = new Intent(NumberVerificationActivity.this, BaseActivity.getTourActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Event listeners
     */

    /* package */ void contactSupport() {
        // Uses the verification support address, unlike the registration address used by the abuse
        // dialog.
        LogMailerUtil.sendSupportEmail(this, VERIFICATION_SUPPORT_EMAIL_ADDRESS,
                ServiceFactory.getZeusService().getProfile().getGuid());
    }

    /* package */ void cancelVerification() {
        // Like back and home: onboarding is cancelled only in the sign-up flow.
        if (isSignUpVerification) {
            ServiceFactory.getOnboardingService().cancelOnboarding();
        }
        finish();
    }

    /* package */
    void onMakeCallClicked() {
        // The make-call, try-again and complete actions differ only in the analytics event; each
        // goes through the IMEI dialog and the permission request.
        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("make_verification_call_clicked"));
        checkPermissions();
    }

    /* package */
    void onTryAgainClicked() {
        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("verification_try_again_clicked"));
        checkPermissions();
    }

    /* package */
    void onCompleteClicked() {
        MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("complete_verification_clicked"));
        checkPermissions();
    }

    private void checkPermissions() {
        // verifyWithPermissions runs only after the user confirms the IMEI dialog.
        showImeiDialog(new Runnable() {
            @Override
            public void run() {
                verifyWithPermissions();
            }
        });
    }

    final void verifyWithPermissions() {
        // Requests all required permissions at once; denial does nothing, so the user must act
        // again to retry.
        permissionManager.requestPermissions(getRequiredPermissions(), new PermissionManager.PermissionResponseListener() {
            @Override
            public void onGranted() {
                WiccaLogger.debug(NumberVerificationActivity.LOG_TAG, "permission granted");
                final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
                Futures.addCallback(verificationService.performVerification(NumberVerificationActivity.this,
                        userProfile.getGuid(), numberToBeVerified),
                        new FutureCallback<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                WiccaLogger.debug(NumberVerificationActivity.LOG_TAG, "Verification action completed! Now ready to proceed");
                                // The service action has finished, so verification begins, subject
                                // to the in-progress flag.
                                startVerification();
                            }

                            @Override
                            public void onFailure(Throwable t) {
                                // Failure only closes the dialog; no error is shown and the flag
                                // is left unchanged.
                                UIUtils.dismissDialog(verifyingDialog);
                            }
                        }, ExecutorUtils.ui);
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private String[] getRequiredPermissions() {
        // The seven permissions requested before performVerification runs.
        return new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.RECEIVE_SMS,
        };
    }

    private void addNumber() {
        showProgressDialog();
        // Checks the field's code against numberToBeVerified; success returns RESULT_OK to the
        // caller and finishes.
        Futures.addCallback(verificationService.verifyCode(numberToBeVerified, getVerificationCode()), new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                WiccaLogger.debug(LOG_TAG, "Add number successful");
                isVerificationInProgress = false;
                UIUtils.dismissDialog(progressDialog);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.error(LOG_TAG, "addNumber failed");
                isVerificationInProgress = false;
                UIUtils.dismissDialog(progressDialog);
                // A wrong code is reported for OTP; any other type shows the failed screen.
                if (verificationType == VerificationService.VerificationType.OTP) {
                    ErrorStatesManager.showWrongVerificationCodeError(NumberVerificationActivity.this, getSupportFragmentManager());
                } else {
                    showVerificationFailed();
                }
            }
        }, ExecutorUtils.ui);
    }

    private void startVerification() {
        WiccaLogger.debug(LOG_TAG, "isVerificationInProgress: {}", isVerificationInProgress);

        // Only the first caller proceeds; the flag stays set until a callback of attemptSignIn's
        // signIn or of addNumber clears it, which may include offline retry delays.
        if (!isVerificationInProgress) {
            isVerificationInProgress = true;
            if (isSignUpVerification) {
                attemptSignIn();
            } else {
                addNumber();
            }
        }
    }

    private void startResendCountdown(){
        // Ticks every 100 ms over 60 s, so the button label is refreshed often.
        resendCountdownTimer = new CountDownTimer(TIME_OUT_DURATION_FOR_RESENDING_OTP, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                TaggerString template = TaggerString.from(getString(R.string.resend_code_in_s));
                long milliSecondsInSecond = 1000;
                long timeLeft = millisUntilFinished/milliSecondsInSecond;
                long millisDecimal = millisUntilFinished % milliSecondsInSecond;
                // Rounds the seconds up unless less than 100 ms is left above a whole second. For
                // 59950 ms: 59 s with 950 ms left over, so 60 is shown. For 59050 ms: 59 s with 50
                // ms left over, so 59 is shown.
                timeLeft = millisDecimal >= 100 ? timeLeft + 1 : timeLeft;
                template.with("time", timeLeft);
                // Removes any text transformation, such as a button's all-caps style, so the
                // formatted countdown appears as written.
                resendCodeButton.setTransformationMethod(null);
                resendCodeButton.setText(template.format());
            }

            @Override
            public void onFinish() {
                resendCodeButton.setText(R.string.resend_code);
                // Only here is resend enabled, which bounds requests to one per minute.
                resendCodeButton.setEnabled(true);
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to the PermissionManager, which calls the listener's onGranted or
        // onDenied.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
