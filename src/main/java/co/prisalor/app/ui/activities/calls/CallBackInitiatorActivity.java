/*
 * Requests a server callback to a chosen contact when the screen opens, showing a progress dialog
 * while the request runs and then either a confirmation or an error dialog. onCreateActivity reads
 * the contact from the intent and passes it to initiateCall, which chooses one of two service
 * calls based on whether the user is on a stream and registers a handler for the service's
 * callback event. The request's future ends either in the placed dialog, which stores an expiry
 * time that getWaitEndTimeMillis later reads, or in handleCallFailure, which maps the exception to
 * a dialog and an analytics reason. A received callback dismisses the dialogs, cancels the request
 * and closes the screen, and onDestroy unregisters that handler.
 */
package co.prisalor.app.ui.activities.calls;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.atropos.AtroposService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.atropos.AtroposClient;
import co.prisalor.atropos.exceptions.AtroposException;
import co.prisalor.atropos.exceptions.CallInProgressException;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.atropos.exceptions.InsufficientCapacityException;
import co.prisalor.atropos.exceptions.RouteNotSupportedException;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * Fills in the parent activity's hooks: the wait end time and the string resources for the
 * no-internet, wait and progress messages.
 */
public class CallBackInitiatorActivity extends AbstractConfCallInitiatorActivity {

    /**
     * Store key for the wall-clock millis until which the last placed request counts as pending;
     * written on success and read by getWaitEndTimeMillis.
     */
    private static final String LAST_CALL_EXPIRY_TIME_KEY = "last_call_expiry_time";

    private static final String LOG_TAG = CallBackInitiatorActivity.class.getSimpleName();

    /**
     * Call-placed dialog from the latest success; it stays null until then, or if the screen was
     * already finishing, which is why onCallbackReceived checks it.
     */
    private Dialog dialog;
    private KeyValueStore store;
    private String analyticsCategory;
    /**
     * Set to false in onCreateActivity and not assigned anywhere else in this class, so each
     * resource getter and createCallPlacedDialog take the non-conference branch.
     */
    private boolean shouldShowConferenceStrings;
    /**
     * Held so that onDestroy can take it off the service, which outlives this screen.
     */
    private EventHandler<Void> callbackReceivedHandler;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {

        super.onCreateActivity(savedInstanceState);

        // Must be set before initiateCall, because the success path writes the expiry time into
        // this store.
        store = KVStoreManager.getCallInitiatorStore();

        analyticsCategory = getIntent().getStringExtra("analytics_category");
        shouldShowConferenceStrings = false;

        // The intent must carry a contact item, since the next line dereferences it.
        ContactItem contact = getIntent().getParcelableExtra("contact_item");

        initiateCall(contact.getDisplayName(), contact.getPhoneNumber());
    }

    private void initiateCall(final String name, final PhoneNumber number) {

        WiccaLogger.debug(LOG_TAG, "Initiating call : " + number);

        CallInitiationAnalyticsUtil.reportAnalyticWithNumber("call_attempted", number, analyticsCategory);
        CallInitiationAnalyticsUtil.trackFirstCall(CallBackInitiatorActivity.this);

        // Completed with null on success, or with the failure's exception in handleCallFailure.
        final SettableFuture<Void> callFuture = SettableFuture.create();

        if (NetworkUtils.getInstance(this).isNetworkConnected()) {

            final ProgressDialog progressDialog = showProgressDialog();
            // Start time for the responsiveness analytics, measured until the future's callback
            // runs.
            final long requestTime = System.currentTimeMillis();

            final AtroposService service = ServiceFactory.getAtroposService();

            // Get the future and the connection name
            final List<PhoneNumber> numberList = new ArrayList<PhoneNumber>() {{
                add(number);
            }};

            final ListenableFuture<AtroposClient.CallDetailsResponse> future;
            final String connectionType;
            // Stream users go through Atropos and are tagged "door", others through Proteus and
            // are tagged "proteus"; the tag only feeds analytics.
            if (StreamClientUtils.getInstance().isUserOnStream()) {
                connectionType = "door";
                future = service.initiateCallThroughAtropos(numberList);
            } else {
                connectionType = "proteus";
                future = service.initiateCallThroughProteus(numberList);
            }

            // Registered before the future's callback is attached, so a callback event that
            // arrives while the request is still pending can close the screen.
            callbackReceivedHandler = (callbackInfo) -> {
                onCallbackReceived(progressDialog, future, callbackInfo);
            };
            service.callbackReceivedEvent.addHandler(callbackReceivedHandler);

            Futures.addCallback(future, new FutureCallback<AtroposClient.CallDetailsResponse>() {
                @Override
                public void onSuccess(final AtroposClient.CallDetailsResponse result) {

                    WiccaLogger.debug(LOG_TAG, "Call initiation successful");

                    CallInitiationAnalyticsUtil.reportCallInitResponsiveness(System.currentTimeMillis() - requestTime,
                            "success", "success", "flipcall", connectionType);
                    CallInitiationAnalyticsUtil.reportAnalyticWithNumber("call_initiated", number,
                            analyticsCategory);

                    if (!isFinishing()) {
                        UIUtils.dismissDialog(progressDialog);
                    }

                    // The response gives the wait in seconds, so an expiryTime of 90 stores now
                    // plus 90000 ms.
                    long expiryTime = System.currentTimeMillis() + (1000 * result.expiryTime);
                    store.putLong(LAST_CALL_EXPIRY_TIME_KEY, expiryTime);

                    // createCallPlacedDialog returns null when the activity is finishing, so the
                    // field may stay null here.
                    dialog = createCallPlacedDialog(name, number, formatWaitTime(result.expiryTime));
                    callFuture.set(null);
                }

                @Override
                public void onFailure(final Throwable t) {

                    if (!isFinishing()) {
                        UIUtils.dismissDialog(progressDialog);
                    }

                    handleCallFailure(t, requestTime, number, connectionType, callFuture);
                }
            }, ExecutorUtils.ui);
        } else {
            WiccaLogger.error(LOG_TAG, "No internet connection available");
            CallInitiationAnalyticsUtil.reportCallInitFailed("client_no_internet", number, analyticsCategory);
            // No request was sent, so the time slot takes Integer.MAX_VALUE, the same marker
            // handleCallFailure uses for timeouts.
            CallInitiationAnalyticsUtil.reportCallInitResponsiveness(Integer.MAX_VALUE,
                    "failure", "no_internet", "flipcall", "door");
            showNoInternetDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Without this, the service would keep calling onCallbackReceived, which holds this
        // activity and its progress dialog.
        ServiceFactory.getAtroposService().callbackReceivedEvent.removeHandler(callbackReceivedHandler);
        super.onDestroy();
    }

    /**
     * Reacts to the service's callback event: it closes both dialogs and cancels the request. If
     * the request is still pending, cancel makes Guava report a CancellationException to
     * onFailure, which handleCallFailure logs as "other" without showing a dialog. If it has
     * already completed, the cancel has no effect.
     */
    private void onCallbackReceived(final ProgressDialog progressDialog, final
                                    ListenableFuture<AtroposClient.CallDetailsResponse> future,
                                    final Void voiCallbackInfo) {

        UIUtils.dismissDialog(progressDialog);
        if (dialog != null) {
            UIUtils.dismissDialog(dialog);
        }
        future.cancel(true);

        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Shows one dialog per failure kind and reports a reason with the elapsed time. The specific
     * exceptions are tested before AtroposException, so if any of them extends it, its own dialog
     * still wins. Example: a TimeoutException sets reason "timeout" and time Integer.MAX_VALUE,
     * reports "client_timeout", and shows a retry dialog with the timeout title.
     */
    private void handleCallFailure(final Throwable t, final long requestSentTimeMillis, final PhoneNumber number,
                                   final String connectionType, final SettableFuture<Void> callFuture) {
        WiccaLogger.error(LOG_TAG, "Call initiation failed : " + t.getMessage());

        long timeTaken = System.currentTimeMillis() - requestSentTimeMillis;

        String failureReason = "other";

        if (t instanceof InsufficientBalanceException) {

            showLowBalanceDialog();

            failureReason = "insufficient_balance";
        } else if (t instanceof CallInProgressException) {

            showWaitTimeDialog();

            failureReason = "call_in_progress";
        } else if (t instanceof RouteNotSupportedException) {

            showErrorDialog(getString(R.string.unsupported_destination_title),
                    getString(R.string.unsupported_destination_message));

            failureReason = "unsupported_route";
        } else if (t instanceof CancellationException) {

            // Cancelled requests are not shown to the user

            failureReason = "other";
        } else if (t instanceof InsufficientCapacityException) {

            showCapacityDialog();

            failureReason = "other";
        } else if (t instanceof AtroposException) {

            showGenericError();

            failureReason = "other";
        } else {

            String dialogTitleMessage;

            if (t instanceof TimeoutException) {
                failureReason = "timeout";
                // Timeouts replace the measured time with the same marker used for the offline
                // case.
                timeTaken = Integer.MAX_VALUE;
                CallInitiationAnalyticsUtil.reportCallInitFailed("client_timeout", number, analyticsCategory);
                dialogTitleMessage = getString(R.string.call_request_timeout);
            } else {
                dialogTitleMessage = getString(R.string.call_request_failed);
            }

            showRetryDialog(dialogTitleMessage, getString(R.string.call_request_failed_message));
        }

        // Every branch, including silent cancellation, reports exactly one responsiveness event.
        CallInitiationAnalyticsUtil.reportCallInitResponsiveness(timeTaken,
                "failure", failureReason, "flipcall", connectionType);

        // Completed only after the dialog and analytics, so anything waiting on this future sees
        // the failure last.
        callFuture.setException(t);
    }

    @Override
    protected long getWaitEndTimeMillis() {
        // Gives the parent the end of the wait stored by the last successful request, for the
        // call-in-progress dialog.
        return store.getLong(LAST_CALL_EXPIRY_TIME_KEY);
    }

    @Override
    protected int getNoInternetMessageRes() {
        return shouldShowConferenceStrings ? R.string.conf_call_requires_internet : R.string.ringo_requires_internet;
    }

    /**
     * Shows the dialog at once via builder.show and returns it, or returns null without showing
     * anything when the activity is finishing. Any dismissal of the returned dialog finishes the
     * activity through the listener set below.
     */
    protected Dialog createCallPlacedDialog(final String contactName,
                                            final PhoneNumber phoneNumber,
                                            final String formattedWaitTime) {

        if (isFinishing()) {
            return null;
        }

        WiccaLogger.debug(LOG_TAG, "Showing call-request placed dialog");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The custom layout is inflated only for the non-conference branch, the only branch that
        // reads it.
        final View dialogLayout = (shouldShowConferenceStrings) ? null :
                getLayoutInflater().inflate(R.layout.call_request_placed_dialog, null);

        if (shouldShowConferenceStrings) {
            final String groupIdentifier = ServiceFactory.getZeusService().getProfile().getActiveNumber().getFormattedNumber();
            builder.setTitle(R.string.conf_call_initiated_title)
                    .setMessage(String.format(getResources().getString(R.string.conf_call_initiated_message), groupIdentifier))
                    .setPositiveButton(R.string.ok, this::restartAfterRetry);
        } else {
            final TextView contactNameTextView = (TextView) dialogLayout.findViewById(R.id.contact_name);
            final TextView contactNumberTextView = (TextView) dialogLayout.findViewById(R.id.contact_number);
            final TextView callBackTextView = (TextView) dialogLayout.findViewById(R.id.call_back_text);

            // A missing name hides its row rather than showing an empty line.
            if (contactName != null) {
                contactNameTextView.setText(contactName);
            } else {
                contactNameTextView.setVisibility(View.GONE);
            }

            contactNumberTextView.setText(phoneNumber.toString());
            // Fills the time_duration placeholder of the call-back template; the result is then
            // parsed as HTML on the next line.
            String callBackMessage = TaggerString.from(getString(R.string.call_back_message))
                    .with("time_duration", formattedWaitTime)
                    .format();

            callBackTextView.setText(Html.fromHtml(callBackMessage));

            builder.setPositiveButton(R.string.ok, CallBackInitiatorActivity::finishOnCancelButton)
                    .setView(dialogLayout);

        }

        AlertDialog dialog = builder.show();
        // Attached after show, so OK, back, an outside tap and the dismissal in onCallbackReceived
        // all end in finish.
        dialog.setOnDismissListener(di -> finishAfterGenericDismiss(di));

        final int buttonColor = getResources().getColor(R.color.theme_color);

        UIUtils.tintDialog(dialog, buttonColor);

        return dialog;
    }

    private void finishAfterGenericDismiss(final DialogInterface dialog) {
        finish();
    }

    /**
     * Finishes directly; closing the dialog also triggers the dismiss listener's finish.
     */
    private void restartAfterRetry(final DialogInterface dialog, final int which) {
        finish();
    }

    /**
     * Static and only dismisses; the finish comes from the dismiss listener.
     */
    private static void finishOnCancelButton(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * This getter and the two below it choose conference or call-request text using the same flag,
     * which is false here.
     */
    @Override
    protected int getWaitTitleRes() {
        return shouldShowConferenceStrings ?
                R.string.conf_call_already_in_progress_title :
                R.string.call_request_already_in_progress_title;
    }

    @Override
    protected int getWaitMessageRes() {
        return shouldShowConferenceStrings ?
                R.string.conf_call_already_in_progress_message :
                R.string.call_request_already_in_progress_message;
    }

    @Override
    protected int getProgressMessageRes() {
        return shouldShowConferenceStrings ? R.string.conf_call_requesting_message : R.string.placing_call_request;
    }


}
