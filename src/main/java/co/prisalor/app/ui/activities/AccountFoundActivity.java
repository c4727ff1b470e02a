/*
 * Shown for a number being verified that already belongs to an account; it displays that number
 * and offers yes and no buttons. Each answer opens a confirmation dialog whose title and message
 * depend on the button pressed and on whether the primary number is being changed. Confirming
 * finishes with RESULT_CONTINUE and cancelling with RESULT_CANCELED, so the caller learns the
 * choice through its activity result. A separate button opens a support email built from the
 * signed-in profile.
 */
package co.prisalor.app.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.utils.LogMailerUtil;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

public class AccountFoundActivity extends BaseActivity {

    /**
     * This is the intent extra read in onCreateActivity, and when it is absent the value defaults
     * to false, which selects the add-number wording.
     */
    public static final String IS_CHANGING_PRIMARY = "is_changing_primary";
    /**
     * This is the custom result code returned to the caller when the user confirms either dialog.
     */
    public static final int RESULT_CONTINUE = 8;

    private static final String LOG_TAG = AccountFoundActivity.class.getSimpleName();

    TextView userEnteredNumberTextView;
    private PhoneNumber enteredNumber;
    private boolean isChangingPrimary;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        Intent intent = getIntent();
        // The number arrives as a string extra under "number_to_be_verified" and is parsed once
        // here; the text view and the dialog titles all use its formatted form.
        enteredNumber = PhoneNumber.parse(intent.getStringExtra("number_to_be_verified"));
        isChangingPrimary = intent.getBooleanExtra(IS_CHANGING_PRIMARY, false);

        setContentView(R.layout.account_found_activity);
        ButterKnife.inject(this);

        userEnteredNumberTextView.setText(enteredNumber.getFormattedNumber());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item is also reported as handled by returning true, so it never reaches the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Bound to the yes button, this shows the dialog before recoloring it because its buttons do
     * not exist until the dialog is shown.
     */
    public void showYesWarning() {
        AlertDialog dialog = createDialog(true);
        dialog.show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    /**
     * This is bound to the no button and shows the no-case confirmation dialog.
     */
    public void showNoWarning() {
        AlertDialog dialog = createDialog(false);
        dialog.show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    /**
     * Both buttons dismiss the dialog and finish the activity, so either choice ends this screen
     * with a result.
     */
    private AlertDialog createDialog(boolean yes) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getDialogTitle(yes))
            .setMessage(getDialogMessage(yes))
            .setPositiveButton(getPositiveButtonText(), (dialog, id) -> onPositiveClick(dialog, id))
            .setNegativeButton(R.string.cancel, (dialog, id) -> onNegativeClick(dialog, id));

        return builder.create();
    }

    final void onPositiveClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        setResult(RESULT_CONTINUE);
        finish();
    }

    final void onNegativeClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Bound to the support button, this picks the support address by whether the profile is
     * India-based and passes the user's guid into the email.
     */
    void onSupportButtonClick() {
        UserProfile profile =  ServiceFactory.getZeusService().getProfile();

        String guid = profile.getGuid();
        String address = LogMailerUtil.getSupportEmailAddress(profile.isIndia());

        LogMailerUtil.sendSupportEmail(this, address, guid);
    }

    /**
     * The yes case always gets the warning title. For no, isChangingPrimary selects the template,
     * and the formatted number fills its "number" tag.
     */
    private String getDialogTitle(boolean isYesClicked) {
        return isYesClicked ?
            getString(R.string.warning) :
            !isChangingPrimary ?
                TaggerString.from(getString(R.string.add_number_account_found_no_dialog_title))
                        .with("number", enteredNumber.getFormattedNumber())
                        .format() :
                TaggerString.from(getString(R.string.change_primary_account_found_no_dialog_title))
                        .with("number", enteredNumber.getFormattedNumber())
                        .format()
            ;
    }

    private String getDialogMessage(boolean isYesClicked) {
        return isYesClicked ?
            getString(R.string.add_number_account_found_yes_dialog_message) :
            getString(R.string.account_found_no_dialog_message);
    }


    /**
     * Both dialogs label the confirm button "change number" in the change-primary flow and "add
     * another" otherwise.
     */
    private String getPositiveButtonText() {
        return isChangingPrimary
            ? getString(R.string.change_number)
            : getString(R.string.add_another);
    }

}
