/*
 * Shows the domestic calling interstitial. Its button, wired by the view injector, records through
 * the user preference service that the screen was shown, then closes it.
 */
package co.prisalor.app.ui.activities;

import android.os.Bundle;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;

public class IndiaInterstitialScreenActivity extends BaseActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.india_domestic_interstitial);
        ButterKnife.inject(this);
    }

    /**
     * Called from the get_calling_button click listener; it records the shown state first and then
     * closes the screen.
     */
    void exitToMainActivity() {
        ServiceFactory.getUserPreferenceService().markIndiaDomesticInterstitialShown();

        finish();
    }
}
