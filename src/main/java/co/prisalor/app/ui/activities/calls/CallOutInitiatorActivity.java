/*
 * Resolves the number of the ContactItem passed in the launching intent to a local number, then
 * dials it. A non-cancelable progress dialog is shown before the asynchronous resolve request is
 * sent, and both outcomes dismiss it from a callback that runs on the UI executor. On success the
 * resolved number is registered for interception, dialled and counted, and the activity finishes
 * with RESULT_OK. On failure the error is logged, a timeout is also reported to analytics, and a
 * mapping error dialog is shown; dismissing it finishes with RESULT_CANCELED.
 */
package co.prisalor.app.ui.activities.calls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import co.prisalor.R;
import co.prisalor.app.CallDialHelper;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.TimeoutException;

/**
 * This activity does two things:
 *  - Show a progress dialog: "Please wait..Mapping to a local number"
 *  - Map the number to a local one and dial it
 *
 * Relies on the caller to register a listener for onActivityResult and interpret the result code
 * to decide whether dialled successfully or not
 */
public class CallOutInitiatorActivity extends BaseActivity {
  private static final String LOG_TAG = CallOutInitiatorActivity.class.getSimpleName();
  private ProgressDialog progressDialog;
  private String analyticsCategory;

  @Override
  protected void onCreateActivity(Bundle savedInstanceState) {
    super.onCreateActivity(savedInstanceState);
    // Only read when mapping fails with a TimeoutException, where it labels the analytics report.
    analyticsCategory = getIntent().getStringExtra("analytics_category");
    // The intent must carry a ContactItem under "contact_item", because its phone number is read
    // right away.
    ContactItem contactItem = getIntent().getParcelableExtra("contact_item");
    PhoneNumber phoneNumber = contactItem.getPhoneNumber();
    mapNumber(phoneNumber);
  }

  private void mapNumber(final PhoneNumber phoneNumber) {
    showProgressDialog();

    // The callback is dispatched on ExecutorUtils.ui, so dismissing dialogs, dialling and
    // finishing all happen on the UI thread.
    Futures.addCallback(ServiceFactory.getConfundoService().resolveLocalNumber(phoneNumber),
      new FutureCallback<PhoneNumber>() {
        @Override
        public void onSuccess(PhoneNumber currentNumber) {
          onNumberMapped(currentNumber);
        }

        @Override
        public void onFailure(Throwable t) { onMappingFailed(t, phoneNumber); }
      },
      ExecutorUtils.ui
    );
  }

  private void onNumberMapped(PhoneNumber currentNumber) {
    UIUtils.dismissDialog(progressDialog);
    ServiceFactory.getCallInterceptService().interceptNumber(currentNumber);
    CallDialHelper.dial(this, currentNumber);
    CallInitiationAnalyticsUtil.trackFirstCall(this);
    ServiceFactory.getRatingService().incrementCallCount();
    // The caller reads RESULT_OK as "dial was issued", so it is set only after dialling.
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void onMappingFailed(Throwable e, PhoneNumber phoneNumber) {
    // Other failure types are only logged, not reported to analytics.
    if (e instanceof TimeoutException) {
      CallInitiationAnalyticsUtil.reportMappingTimeout(phoneNumber, analyticsCategory);
    }

    WiccaLogger.error(LOG_TAG, "Mapping failed. Reason : " + e + ", for number:" + phoneNumber);
    UIUtils.dismissDialog(progressDialog);
    // When the activity is already finishing, no dialog is shown and setResult is never called, so
    // the caller gets Android's default RESULT_CANCELED.
    if (!isFinishing()) {
      ErrorStatesManager.showNumberMappingDialog(this).setOnDismissListener(di -> onDialogDismissed(di));
    }
  }

  private void onDialogDismissed(DialogInterface di) {
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  private void showProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle(getString(R.string.please_wait));
    progressDialog.setMessage(getString(R.string.mapping_to_local_number));
    // Non-cancelable, so the user cannot back out mid-request; only the mapping callbacks close
    // it.
    progressDialog.setCancelable(false);
    progressDialog.show();

    int themeColor = getResources().getColor(R.color.theme_color);
    UIUtils.tintDialog(progressDialog, themeColor);
  }
}
