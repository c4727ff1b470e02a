package co.prisalor.app.ui.activities;

import android.os.Bundle;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.dialogs.ActiveNumberPickerDialog;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;

/**
 * Hosts the active-number picker over the screen that opened it; the chosen number becomes the
 * active one, and either way the screen closes.
 */
public class ChangeActiveNumberActivity extends BaseActivity implements ActiveNumberPickerDialog.IActiveNumberChange {

    private static final String LOG_TAG = ChangeActiveNumberActivity.class.getSimpleName();

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // After a recreate the fragment manager shows the restored picker again.
        if (savedInstanceState == null) {
            new ActiveNumberPickerDialog().show(getSupportFragmentManager(), LOG_TAG);
        }
    }

    @Override
    public void onNumberChosen(PhoneNumber number) {
        WiccaLogger.debug(LOG_TAG, "Active number chosen");
        ServiceFactory.getZeusService().activateNumber(number);
        finish();
    }

    @Override
    public void onCancelled() {
        finish();
    }
}
