/*
 * Base activity for screens that start a conference call, supplying the dialogs shown when the
 * call cannot proceed: no internet, low balance, a wait time, capacity exceeded, or a generic
 * error or retry. Most of these dialogs end the activity once they are dismissed or cancelled, and
 * the "try again" buttons relaunch it with its own intent. Subclasses provide the message
 * resources, the wait deadline and the progress text. They also own the progress dialog that
 * `showProgressDialog` returns.
 */
package co.prisalor.app.ui.activities.calls;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import co.prisalor.R;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.app.ui.activities.PaymentActivity;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;

public abstract class AbstractConfCallInitiatorActivity extends BaseActivity {
    private static final String LOG_TAG = AbstractConfCallInitiatorActivity.class.getSimpleName();
    /**
     * Cancel calls `cancel()`, which fires the cancel listener set below. So the cancel button,
     * the back key and a touch outside all finish the activity. "Try again" restarts it instead.
     */
    protected void showNoInternetDialog() {
        if(!AbstractConfCallInitiatorActivity.this.isFinishing()) {
            WiccaLogger.debug(LOG_TAG, "Showing dialog : Voxa requires internet");
            final AlertDialog dialog =
                new AlertDialog.Builder(AbstractConfCallInitiatorActivity.this)
                .setTitle(R.string.no_internet_detected_callback)
                .setMessage(getNoInternetMessageRes())
                .setPositiveButton(R.string.try_again, this::restartActivity)
                .setNegativeButton(android.R.string.cancel, (dialog1, which) -> dialog1.cancel())
                .show();
            // The listener is attached after `show()`, on the dialog instance that `show()`
            // returns.
            dialog.setOnCancelListener(this::finishOnCancel);
            dialog.setCanceledOnTouchOutside(true);
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        }
    }

    /**
     * Relaunches with the same intent, so the new instance gets the same extras. Finishing first
     * keeps the old instance from staying beneath the new one.
     */
    private void restartActivity(DialogInterface dialog, int which) {
        final Intent i = getIntent();
        finish();
        startActivity(i);
    }

    private void finishOnCancel(DialogInterface dialogInterface) {
        finish();
    }

    @StringRes
    protected abstract int getNoInternetMessageRes();

    /**
     * Each of the three buttons in the custom layout dismisses the dialog, and the dismiss
     * listener finishes the activity. So whichever button is chosen, the activity closes after the
     * offers or payment screen is launched.
     */
    protected void showLowBalanceDialog()  {
        WiccaLogger.debug(LOG_TAG, "Showing low balance error dialog");
        final String msg = this.getString(R.string.insufficient_balance_error);

        final LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.low_balance_error_dialog, null);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(msg)
                .setMessage(R.string.insufficient_balance_error_description)
                .setView(view)
                .show();

        view.findViewById(R.id.earn_credits).setOnClickListener(v -> {
            // A deep link opened through `ACTION_VIEW`, so whichever activity is registered for
            // this URI handles it.
            Uri uri = Uri.parse("ringo://screen/offers");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            dialog.dismiss();
        });

        view.findViewById(R.id.buy_credits).setOnClickListener(v -> {
            startActivity(new Intent(this, PaymentActivity.class));
            dialog.dismiss();
        });

        view.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(AbstractConfCallInitiatorActivity.this::finishAfterBalanceDismiss);
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    private void finishAfterBalanceDismiss(DialogInterface dialogInterface) {
        finish();

    }

    /**
     * Passes 0 as the icon resource.
     */
    protected void showErrorDialog(String title, String message) {
        showDialogWithIcon(title, message, 0);
    }

    /**
     * The OK handler is empty and relies on the button dismissing the dialog. Any dismissal,
     * whether from OK, back or outside touch, triggers the dismiss listener and finishes the
     * activity.
     */
    protected void showDialogWithIcon(String title, String message, int icon) {
        if(!AbstractConfCallInitiatorActivity.this.isFinishing()) {
            WiccaLogger.debug(LOG_TAG, "Showing dialog : " + message);
            AlertDialog dialog = new AlertDialog.Builder(AbstractConfCallInitiatorActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                    })
                    .setIcon(icon)
                    .show();
            dialog.setOnDismissListener(AbstractConfCallInitiatorActivity.this::finishAfterErrorDismiss);
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        }
    }
    private void finishAfterErrorDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * The dismiss listener also runs after either button. After "try again" it finishes the old
     * instance once more, following the relaunch in `restartAfterRetry`.
     */
    protected void showRetryDialog(String title, String message) {
        if(!AbstractConfCallInitiatorActivity.this.isFinishing()){
            WiccaLogger.debug(LOG_TAG, "Showing dialog : " + message);
            AlertDialog dialog = new AlertDialog.Builder(AbstractConfCallInitiatorActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.try_again, this::restartAfterRetry)
                    .setNegativeButton(android.R.string.cancel, this::finishOnCancelButton)
                    .show();
            dialog.setOnDismissListener(AbstractConfCallInitiatorActivity.this::finishAfterRequestDismiss);
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        }
    }

    private void restartAfterRetry(DialogInterface dialog, int which) {
        final Intent i = getIntent();
        finish();
        startActivity(i);
    }

    private void finishOnCancelButton(DialogInterface dialog, int which) {
        finish();
    }

    private void finishAfterRequestDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * An absolute time in epoch milliseconds, compared against `System.currentTimeMillis()`.
     */
    protected abstract long getWaitEndTimeMillis();

    protected void showWaitTimeDialog() {

        // Seconds left, truncated. For example, a deadline 90,500 ms ahead gives 90 seconds.
        int waitTime = (int) ((getWaitEndTimeMillis() - System.currentTimeMillis()) / 1000);
        if (waitTime > 0) {
            String title = getString(getWaitTitleRes());
            String message = getString(getWaitMessageRes());
            // The wait message resource must contain the `time_duration` tag. The rounded wait
            // text from `formatWaitTime` is substituted into it.
            showDialogWithIcon(title, formatDuration(formatWaitTime(waitTime), message), R.drawable.ic_title_error);
        } else {
            // A deadline that is now or already past gives 0 or a negative value. A generic
            // failure is shown instead of a countdown.
            WiccaLogger.warn(LOG_TAG, "Wait-time over!");
            showDialogWithIcon(getString(R.string.call_request_failed), getString(R.string.unable_to_process_request), R.drawable.ic_title_error);
        }
    }

    @StringRes
    protected abstract int getWaitTitleRes();

    @StringRes
    protected abstract int getWaitMessageRes();

    protected void showGenericError() {
        // Unlike the other dialogs, this one has no `isFinishing()` check. Both the OK button and
        // any dismissal finish the activity.
        final AlertDialog dialog = new AlertDialog.Builder(AbstractConfCallInitiatorActivity.this)
                .setTitle(R.string.error)
                .setMessage(R.string.something_went_wrong)
                .setPositiveButton(R.string.ok, this::finishOnOkButton)
                .show();

        dialog.setOnDismissListener(AbstractConfCallInitiatorActivity.this::finishAfterGenericDismiss);
        dialog.setCanceledOnTouchOutside(true);
    }

    private void finishOnOkButton(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishAfterGenericDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * The message comes entirely from the inflated layout; the builder sets no title or message
     * text.
     */
    protected void showCapacityDialog() {
        if(!AbstractConfCallInitiatorActivity.this.isFinishing()) {
            WiccaLogger.debug(LOG_TAG, "Showing capacity exceeded dialog");
            final View view = getLayoutInflater().inflate(R.layout.capacity_exceeded_dialog, null);
            final AlertDialog dialog = new AlertDialog.Builder(AbstractConfCallInitiatorActivity.this)
                    .setView(view)
                    .setPositiveButton(R.string.ok, this::finishOnCapacityOk)
                    .show();
            dialog.setOnDismissListener(AbstractConfCallInitiatorActivity.this::finishAfterCapacityDismiss);
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        }
    }

    private void finishOnCapacityOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void finishAfterCapacityDismiss(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * Back cannot cancel this dialog. The caller keeps the returned instance and must dismiss it
     * itself.
     */
    protected ProgressDialog showProgressDialog() {
        final ProgressDialog progressDialogFromSame = new ProgressDialog(this);
        progressDialogFromSame.setMessage(getString(getProgressMessageRes()));
        progressDialogFromSame.setCancelable(false);
        progressDialogFromSame.show();
        return progressDialogFromSame;
    }

    @StringRes
    protected abstract int getProgressMessageRes();

    /**
     * Expects a positive number of seconds. Under 50 seconds it rounds up to tens of seconds; from
     * 50 upwards it rounds up to whole minutes.
     */
    protected String formatWaitTime(int waitTime) {
        String formattedWaitTime;
        if (waitTime < 50) {
            if (waitTime == 1) {
                formattedWaitTime = getString(R.string.one_second);
            } else {
                String formatTimeFormat = getString(R.string.time_duration_in_seconds);
                // Round seconds up to the next multiple of ten
                if (waitTime % 10 != 0) {
                    // Example: 23 becomes 23 + (10 - 3) = 30, and 45 becomes 50. An exact 20 stays
                    // 20. The result never drops below 10, so the plural seconds string is always
                    // used here.
                    waitTime = waitTime + (10 - waitTime % 10);
                }
                formattedWaitTime = formatDuration("" + waitTime, formatTimeFormat);
            }
        } else {
            // Example: 50 gives ceil(0.83) = 1, which is reported as one minute. 61 gives 2 and
            // 125 gives ceil(2.08) = 3.
            waitTime = (int) Math.ceil(waitTime / 60.0);
            if (waitTime == 1) {
                formattedWaitTime = getString(R.string.one_minute);
            } else {
                String formatTimeFormat = getString(R.string.time_duration_in_minutes);
                formattedWaitTime = formatDuration("" + waitTime, formatTimeFormat);
            }
        }
        return formattedWaitTime;
    }

    /**
     * `TaggerString` binds the `time_duration` tag in the template to the given text. Both the
     * seconds/minutes strings and the wait message rely on that tag name.
     */
    protected static String formatDuration(String duration, String formatTimeFormat) {
        return TaggerString.from(formatTimeFormat)
                .with("time_duration", duration)
                .format();
    }
}
