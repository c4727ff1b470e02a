/*
 * Lets the user edit the first name, last name and email of the stored profile. On create, the
 * fields are filled from ZeusService's profile. Every text change calls enableTextMenuItem, which
 * invalidates the menu so that onCreateOptionsMenu reruns the comparison and enables Save only
 * when some non-empty field differs from the profile. Tapping Save checks connectivity, validates
 * the email, and sends the update behind a progress dialog, finishing the activity on success.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.ValidationUtils;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

public class EditProfileActivity extends BaseActivity {

    private static final String LOG_TAG = EditProfileActivity.class.getSimpleName();

    /**
     * Snapshot of the field text, taken on each menu rebuild. saveProfile sends these values, so
     * they are current only after onCreateOptionsMenu has run.
     */
    private String firstName;
    private String lastName;
    private String userEmail;

    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText userEmailEditText;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_edit_profile);
        // Injection must come before the fill below, because it assigns the three EditText fields,
        // which would otherwise still be null.
        ButterKnife.inject(this);

        fillProfileFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.call_summary_action_bar, menu);

        // Save is only enabled when a field differs from the stored profile
        menu.findItem(R.id.save_button).setEnabled(isProfileChanged());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Copies the stored profile into the edit fields. Setting the text fires the injected text
     * watchers, so the menu is invalidated and the Save state is recomputed right afterwards.
     */
    private void fillProfileFields() {
        ZeusService zeusService = ServiceFactory.getZeusService();
        UserProfile userProfile = zeusService.getProfile();

        firstNameEditText.setText(userProfile.getFirstName());
        lastNameEditText.setText(userProfile.getLastName());
        userEmailEditText.setText(userProfile.getEmail());

    }

    void enableTextMenuItem() {
        // Forces onCreateOptionsMenu to run again, and that is where Save is enabled or disabled.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent;

        switch (item.getItemId()) {
            case R.id.save_button:
                // Without a connection nothing is sent and an error is shown; the event still
                // counts as handled.
                if (NetworkUtils.getInstance(this).isNetworkConnected()) {
                    saveProfile();
                } else {
                    ErrorStatesManager
                            .showNetworkError(this, getSupportFragmentManager());
                }
                        handledEvent = true;
                break;

            default:
                handledEvent = super.onOptionsItemSelected(item);
                break;
        }

        return handledEvent;
    }

    /**
     * Reads the current field text into the snapshot fields. It returns true if any field is both
     * non-empty and unequal to its stored value. Example: with a stored first name of Ann, typing
     * Anna returns true. Clearing the last name leaves it empty, which is not counted as a change,
     * so emptied fields alone never enable Save.
     */
    private boolean isProfileChanged() {

        ZeusService zeusService = ServiceFactory.getZeusService();
        UserProfile userProfile = zeusService.getProfile();

        firstName = firstNameEditText.getText().toString();
        lastName = lastNameEditText.getText().toString();
        userEmail = userEmailEditText.getText().toString();

        boolean isFirstNameChanged = !firstName.isEmpty() && !firstName.equals(userProfile.getFirstName());
        boolean isLastNameChanged =
                !lastName.isEmpty() && !lastName.equals(userProfile.getLastName());
        boolean isEmailChanged =
                !userEmail.isEmpty() && !userEmail.equals(userProfile.getEmail());

        return isFirstNameChanged || isLastNameChanged || isEmailChanged;

    }

    private void saveProfile() {
        ZeusService zeusService = ServiceFactory.getZeusService();
        // The email on record before the edit is read first and sent alongside the new values.
        String authEmail = zeusService.getProfile().getEmail();

        // Only the snapshot email is validated; the names are sent as they stand.
        if (ValidationUtils.isValidEmail(userEmail)) {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            final int color = getResources().getColor(R.color.theme_color);
            progressDialog.setMessage(getString(R.string.please_wait));
            // Not cancelable, so the user cannot dismiss it while the update is in flight; only
            // the callbacks below dismiss it.
            progressDialog.setCancelable(false);

            progressDialog.show();

            // set the progress bar color
            UIUtils.tintDialog(progressDialog, color);

            // Both callbacks run on ExecutorUtils.ui. Success closes the screen. Failure keeps it
            // open with the edits intact and shows a generic error.
            Futures.addCallback(
                    zeusService.updateUserProfile(firstName, lastName, userEmail, authEmail),
                    new FutureCallback<Void>() {
                @Override
                public void onSuccess(Void v) {
                    progressDialog.dismiss();
                    finish();
                }

                @Override
                public void onFailure(Throwable t) {
                    progressDialog.dismiss();
                    ErrorStatesManager
                            .showGenericError(EditProfileActivity.this,
                                    getSupportFragmentManager());
                }
            }, ExecutorUtils.ui);

        } else {
            // With an invalid email nothing is sent and the user stays on the form.
            ErrorStatesManager
                    .showWrongEmailError(this, getSupportFragmentManager());
        }

    }
}
