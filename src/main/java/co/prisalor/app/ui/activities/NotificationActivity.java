/*
 * Shows a push notification's text, read from an intent extra, in an alert dialog tinted with the
 * theme color. Pressing OK or backing out of the dialog cancels it, and cancelling finishes the
 * activity.
 */
package co.prisalor.app.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.utils.UIUtils;

public class NotificationActivity extends BaseActivity {


    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(getIntent().getStringExtra("co.prisalor.push.MessageHandler.NotificationText"))
            .setPositiveButton(R.string.ok, NotificationActivity::dismissDialog)
            .setOnCancelListener(this::onDialogCancelled)
            .show();
        // Tinting is applied after show() returns the dialog.
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    static void dismissDialog(DialogInterface dialog, int id) {
        // Uses cancel rather than dismiss so that the OnCancelListener fires and the activity
        // finishes, just as it does on a back press.
        dialog.cancel();
    }

    private void onDialogCancelled(DialogInterface dialogInterface) {
        finish();
    }
}
