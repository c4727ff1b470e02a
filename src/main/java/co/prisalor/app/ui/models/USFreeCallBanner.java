/*
 * Closable banner that is eligible only when the profile's active country code is exactly "GB",
 * with its closed state remembered under its own store key.
 */
package co.prisalor.app.ui.models;

import android.content.Context;
import android.view.ViewGroup;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.kvstore.KeyValueStore;

public class USFreeCallBanner extends Banner {

  private static final String ISO_CODE_UK = "GB";
  private static final String PREF_KEY = "US_FREE_CALL_BANNER_CLOSED";

  public USFreeCallBanner(ViewGroup parent, KeyValueStore prefStore, RefreshCallback refreshCallback,
                          Context context) {
    super(R.layout.free_call_to_us_banner, R.id.us_free_call_banner_close_btn, parent, PREF_KEY,
        prefStore, refreshCallback, context);
  }

  @Override
  protected boolean isEligible() {
    // equals is called on the country value, so the profile must return a non-null code.
    return ServiceFactory.getZeusService().getProfile().getActiveCountry()
        .equals(ISO_CODE_UK);
  }
}
