/*
 * Shows the favorites tour. When its button is tapped, it stores true under
 * HAS_SHOWN_FAVORITES_TOUR_KEY in the default key-value store, then closes.
 */
package co.prisalor.app.ui.activities;

import android.os.Bundle;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;

public class FavoritesTourActivity extends BaseActivity {
    public static final String HAS_SHOWN_FAVORITES_TOUR_KEY = "shown_favorites_tour";


    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.tour_favorites);
        ButterKnife.inject(this);
    }

    /**
     * Writes the flag before calling finish, and is reached through the tour button's click
     * listener.
     */
    void onButtonClicked() {
        KVStoreManager.getDefaultStore().putBoolean(HAS_SHOWN_FAVORITES_TOUR_KEY, true);
        finish();
    }
}
