/*
 * Requests a conference call for the contacts of the Call passed in the intent and keeps this
 * screen up until the service reports that the call-back has arrived. Without network it only
 * reports the failure and shows the no-internet dialog. With network it shows a progress dialog
 * and sends the request through the Atropos or the Proteus route, depending on whether the user is
 * on stream. It then subscribes to the service's callback event and attaches a UI-thread callback
 * to the request future. Success stores the call's expiry time and shows a confirmation dialog,
 * while failure maps the exception type to a dialog and an error label for responsiveness
 * analytics. The callback event can arrive at any point: it dismisses the dialogs, cancels the
 * future and finishes, and the stored expiry is read back through getWaitEndTimeMillis.
 */
package co.prisalor.app.ui.activities.calls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.atropos.AtroposService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.atropos.AtroposClient;
import co.prisalor.atropos.exceptions.AtroposException;
import co.prisalor.atropos.exceptions.CallInProgressException;
import co.prisalor.atropos.exceptions.InsufficientBalanceException;
import co.prisalor.atropos.exceptions.InsufficientCapacityException;
import co.prisalor.atropos.exceptions.RouteNotSupportedException;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

/**
 * This activity does three things:
 *  - Show a progress dialog: "Please wait..Requesting Conf Call"
 *  - Initiate a conf call request to Atropos service
 *  - Finishes itself when call back is received
 */
public class ConfCallInitiatorActivity extends AbstractConfCallInitiatorActivity {
    private static final String LOG_TAG = ConfCallInitiatorActivity.class.getSimpleName();

    /**
     * Stores an absolute expiry in epoch milliseconds, not a duration.
     */
    private static final String LAST_CALL_EXPIRY_TIME_KEY = "last_call_expiry_time";

    private KeyValueStore store;
    private AlertDialog dialog;
    private String analyticsCategory;
    /**
     * Held so that onDestroy can take it off the service, which outlives this screen.
     */
    private EventHandler<Void> callbackReceivedHandler;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        store = KVStoreManager.getConfCallInitiatorStore();
        analyticsCategory = getIntent().getStringExtra("analytics_category");
        // The intent must carry a Serializable Call under "CONF_CALL_ITEM"; its toString is logged
        // at once.
        Call call = (Call) getIntent().getSerializableExtra("CONF_CALL_ITEM");
        WiccaLogger.debug(LOG_TAG, call.toString());

        // Reported before the network check, so attempts made while offline are counted too.
        CallInitiationAnalyticsUtil.reportAnalytic("conf_call_attempted", analyticsCategory);
        CallInitiationAnalyticsUtil.trackFirstCall(this);

        NetworkUtils networkUtils = NetworkUtils.getInstance(this);
        if (networkUtils.isNetworkConnected()) {
            // Both future callbacks subtract this to get the elapsed time they report.
            final long requestTime = System.currentTimeMillis();
            final ProgressDialog progressDialog = showProgressDialog();

            List<Contact> contacts = call.getContacts();
            // Lists.transform returns a lazy view, so getSavedNumber is applied whenever the list
            // is read, not once here.
            List<PhoneNumber> phoneNumbers = Lists.transform(contacts, from -> from.getSavedNumber());

            final ListenableFuture<AtroposClient.CallDetailsResponse> callFuture;
            final AtroposService service = ServiceFactory.getAtroposService();
            String connectionType;

            // connectionType records the chosen route and is passed into every responsiveness
            // report for this request.
            if (StreamClientUtils.getInstance().isUserOnStream()) {
                callFuture = service.initiateCallThroughAtropos(phoneNumbers);
                connectionType = "door";
            } else {
                callFuture = service.initiateCallThroughProteus(phoneNumbers);
                connectionType = "proteus";
            }

            // Close this activity once the callback is received
            callbackReceivedHandler = unused -> onCallbackReceived(progressDialog, callFuture, unused);
            ServiceFactory.getAtroposService().callbackReceivedEvent.addHandler(callbackReceivedHandler);

            Futures.addCallback(callFuture, new FutureCallback<AtroposClient.CallDetailsResponse>() {
                @Override
                public void onSuccess(final AtroposClient.CallDetailsResponse response) {
                    WiccaLogger.debug(LOG_TAG, "Conf Call initiation successful");
                    long time = System.currentTimeMillis() - requestTime;
                    CallInitiationAnalyticsUtil.reportCallInitResponsiveness(time, "success", "success", "conference", connectionType);
                    CallInitiationAnalyticsUtil.reportAnalytic("conf_call_initiated", analyticsCategory);

                    // If the callback event has already finished the activity, the dialogs are
                    // left for onCallbackReceived's cleanup.
                    if (!isFinishing()) {
                        UIUtils.dismissDialog(progressDialog);
                    }

                    // The response gives expiry in seconds; for example, an expiryTime of 90
                    // stores the current time plus 90000 ms.
                    long expiryTime = System.currentTimeMillis() + (response.expiryTime * 1000);
                    store.putLong(LAST_CALL_EXPIRY_TIME_KEY, expiryTime);

                    // Kept in a field so onCallbackReceived can close it; it is null if the
                    // activity was already finishing.
                    dialog = showConfCallInitiatedDialog();
                }

                @Override
                public void onFailure(final Throwable t) {
                    if (!isFinishing()) {
                        progressDialog.dismiss();
                    }
                    WiccaLogger.error(LOG_TAG, "Conf call initiation failed : " + t.getMessage());

                    long time = System.currentTimeMillis() - requestTime;
                    // Stays "other" for the cancellation, AtroposException, capacity and
                    // non-timeout generic branches.
                    String errorType = "other";

                    // Types are tested in this order, and the first matching branch decides the
                    // dialog and label.
                    if (t instanceof InsufficientBalanceException) {
                        showLowBalanceDialog();
                        errorType = "insufficient_balance";
                    } else if (t instanceof CallInProgressException) {
                        showWaitTimeDialog();
                        errorType = "call_in_progress";
                    } else if (t instanceof RouteNotSupportedException) {
                        String title = getString(R.string.unsupported_destination_title);
                        String message = getString(R.string.unsupported_destination_message);
                        showErrorDialog(title, message);
                        errorType = "unsupported_route";
                    } else if (t instanceof CancellationException) {
                        // Nothing to show here
                    } else if (t instanceof AtroposException) {
                        showGenericError();
                    } else if (t instanceof InsufficientCapacityException) {
                        showCapacityDialog();
                    } else {

                        final String title;
                        if (t instanceof TimeoutException) {
                            errorType = "timeout";
                            // A timeout is reported with Integer.MAX_VALUE as its elapsed time, as
                            // in the offline path, rather than the measured time.
                            time = Integer.MAX_VALUE;
                            CallInitiationAnalyticsUtil.reportConfCallInitFailed("client_timeout", analyticsCategory);
                            title = getString(R.string.conf_call_request_timed_out);
                        } else {
                            title = getString(R.string.conf_call_request_failed);
                        }

                        final String message = getString(R.string.unable_to_process_request);
                        showRetryDialog(title, message);
                    }

                    CallInitiationAnalyticsUtil.reportCallInitResponsiveness(time, "failure", errorType, "conference", connectionType);
                }
            }, ExecutorUtils.ui);
        } else {
            WiccaLogger.error(LOG_TAG, "No internet connection available");
            CallInitiationAnalyticsUtil.reportConfCallInitFailed("client_no_internet", analyticsCategory);
            // "none" because no route is chosen when there is no connection.
            CallInitiationAnalyticsUtil.reportCallInitResponsiveness(Integer.MAX_VALUE, "failure", "no_internet", "conference", "none");

            showNoInternetDialog();
        }
    }

    @Override
    protected void onDestroy() {
        ServiceFactory.getAtroposService().callbackReceivedEvent.removeHandler(callbackReceivedHandler);
        super.onDestroy();
    }

    /**
     * cancel(true) on a pending future makes its onFailure run with a CancellationException, which
     * shows no dialog; on a completed future it has no effect.
     */
    private void onCallbackReceived(ProgressDialog progressDialog, ListenableFuture callFuture, Void unused) {
        UIUtils.dismissDialog(progressDialog);
        if (dialog != null) {
            UIUtils.dismissDialog(dialog);
        }
        callFuture.cancel(true);
        // Guards against finishing twice if the user already pressed OK on the confirmation
        // dialog.
        if (!isFinishing()) {
            finish();
        }
    }

    private AlertDialog showConfCallInitiatedDialog() {
        AlertDialog dialog = null;
        if (!isFinishing()) {
            // The profile's active number is formatted into the message through the string
            // resource's format placeholder.
            PhoneNumber adminNumber = ServiceFactory.getZeusService().getProfile().getActiveNumber();
            String adminMessage = adminNumber.getFormattedNumber();
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.conf_call_initiated_title)
                    .setMessage(String.format(getResources().getString(R.string.conf_call_initiated_message), adminMessage))
                    .setPositiveButton(R.string.ok, (di, id) -> finishOnOkButton(di, id))
                    .show();
            dialog.setCanceledOnTouchOutside(true);

            dialog.setCanceledOnTouchOutside(true);
        }
        return dialog;
    }

    private void finishOnOkButton(DialogInterface di, int id) {
        // Finishes without setResult, and the call-back event may still finish later under its own
        // guard.
        finish();
    }

    @Override
    protected int getWaitTitleRes() {
        return R.string.conf_call_already_in_progress_title;
    }

    @Override
    protected int getWaitMessageRes() {
        return R.string.conf_call_already_in_progress_message;
    }

    @Override
    protected int getProgressMessageRes() {
        return R.string.conf_call_requesting_message;
    }

    @Override
    protected int getNoInternetMessageRes() {
        return R.string.conf_call_requires_internet;
    }

    @Override
    protected long getWaitEndTimeMillis() {
        // Returns the absolute expiry written by the last successful request, possibly from an
        // earlier launch of this screen.
        return store.getLong(LAST_CALL_EXPIRY_TIME_KEY);
    }
}
