/*
 * Blocks entry to the app behind an update button. Tapping the button shows a non-cancelable
 * progress dialog and asks the update service to check for updates. Both callback paths hand their
 * work to runOnUiThread, so the dialog and activity calls run on the UI thread whichever thread
 * the service calls back on. On success the dialog is dismissed and MainActivity starts. On error
 * the dialog is dismissed and an update-check error is shown, leaving the button available for
 * another attempt.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.utils.ICallback;

public class MandatoryUpdateCheckActivity extends BaseActivity
{

    @Override
    protected void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.mandatory_update_check_activity);
        setupUpdateButton();
    }

    private void setupUpdateButton() {
        Button updateButton = (Button) findViewById(R.id.update_button);
        updateButton.setOnClickListener((View v) -> startUpdate(v));
    }

    private void startUpdate(View v) {
        UpdateService updateService = ServiceFactory.getUpdateService();
        // A new dialog is created on each tap. It is non-cancelable, so it stays up until one of
        // the callbacks dismisses it.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Both type parameters are Void, so neither outcome carries data; only which callback
        // fires matters.
        updateService.checkForUpdates(new ICallback<Void, Void>()
            {
                @Override
                public void onSuccess(Void result)
                {
                    onUpdateSuccess(result);
                }

                @Override
                public void onError(Void result)
                {
                    onUpdateFailure(result);
                }

                // Helper methods of the anonymous callback; each dispatches to the UI thread
                // before touching views.
                public void onUpdateSuccess(Void result)
                {
                    runOnUiThread(() -> dismissAndOpenMain(progressDialog, MandatoryUpdateCheckActivity.this));
                }

                void dismissAndOpenMain(ProgressDialog progressDialog, Context context)
                {
                    progressDialog.dismiss();
                    // The context passed in is this activity, so the intent targets MainActivity
                    // within the same app.
                    Intent i = new Intent(context, MainActivity.class);
                    startActivity(i);
                }

                public void onUpdateFailure(Void nothing)
                {
                    runOnUiThread(() -> dismissAndShowError(progressDialog, MandatoryUpdateCheckActivity.this));
                }

                void dismissAndShowError(ProgressDialog progressDialog, Context context)
                {
                    progressDialog.dismiss();
                    ErrorStatesManager.showUpdateCheckError(context);
                }
            }
        );
    }
}
