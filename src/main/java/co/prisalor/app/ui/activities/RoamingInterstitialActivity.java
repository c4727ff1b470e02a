package co.prisalor.app.ui.activities;

import android.os.Bundle;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;

/**
 * Activity that handles displaying the roaming interstitial page
 */
public class RoamingInterstitialActivity extends BaseActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.roaming_interstitial);
        ButterKnife.inject(this);
    }

    // Bound to the "got it" button by the view injector
    void dismissInterstitial() {
        ServiceFactory.getUserPreferenceService().markWifiRoamingInterstitialShown();
        finish();
    }

}
