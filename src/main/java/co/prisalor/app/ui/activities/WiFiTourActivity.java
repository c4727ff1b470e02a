/*
 * Shows a one-screen Wi-Fi tour whose "got it" button records that the tour was shown and then
 * closes the screen.
 */
package co.prisalor.app.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;

public class WiFiTourActivity extends BaseActivity{

    public final static String HAS_SHOWN_WIFI_TOUR_KEY = "has_shown_wifi_tour";

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_wifi_tour);

        Button gotItButton = (Button) findViewById(R.id.got_it);
        gotItButton.setOnClickListener(this::markTourShown);
    }

    private void markTourShown(View view){
        // The flag is written before finish(). Only pressing the button sets it, so leaving the
        // screen with back leaves has_shown_wifi_tour unset.
        KVStoreManager.getDefaultStore().putBoolean(HAS_SHOWN_WIFI_TOUR_KEY, true);
        finish();
    }
}
