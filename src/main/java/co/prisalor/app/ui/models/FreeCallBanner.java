/*
 * Closable banner whose heading can be filled with a free-minutes amount fetched at construction,
 * and whose eligibility depends on a first-call check. The fetch runs only for India profiles
 * where both the config flag and the domestic-calling preference are on for the primary country.
 * Until it succeeds, or if it fails or reports no minutes, the layout's default heading stays.
 */
package co.prisalor.app.ui.models;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.pontus.PontusService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.pontus.ReferralConstants;
import co.prisalor.utils.TaggerString;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class FreeCallBanner extends Banner {

  public static final String PREF_KEY = "FREE_CALL_BANNER_CLOSED";
  private static final String LOG_TAG = FreeCallBanner.class.getSimpleName();

  public FreeCallBanner(ViewGroup parent, KeyValueStore prefStore, RefreshCallback refreshCallback,
                        Context context) {
    super(R.layout.free_call_banner, R.id.free_call_banner_close_btn, parent, PREF_KEY, prefStore,
        refreshCallback, context);
    final PontusService pontusService = ServiceFactory.getPontusService();
    final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();

    String primaryCountry = userProfile.getPrimaryCountry();
    boolean isFreeCallEnabled = ServiceFactory.getConfigService().isFreeCallEnabled(primaryCountry);
    boolean shouldShowFreeCall = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(primaryCountry);
    if (userProfile.isIndia() && shouldShowFreeCall && isFreeCallEnabled) {
      ListenableFuture<ReferralConstants> referralConstantsListenableFuture =
          pontusService.fetchReferralConstants();
      Futures.addCallback(referralConstantsListenableFuture,
          new FutureCallback<ReferralConstants>() {
            @Override
            public void onSuccess(ReferralConstants result) {
              // The heading is replaced only when minutes are present; its amount tag becomes the
              // count followed by the localised word for minutes.
              if (result.hasMinutes()) {
                String formattedString = TaggerString
                    .from(context.getString(R.string.india_free_call_banner_heading))
                    .with("amount", result.getMinutes() + " " + context
                        .getString(R.string.minutes))
                    .format();
                ((TextView) bannerRootView.findViewById(R.id.heading))
                    .setText(formattedString);
              }
            }

            @Override
            public void onFailure(Throwable failure) {
              WiccaLogger.error(LOG_TAG, failure);
            }
          });
    }
  }

  @Override
  protected boolean isEligible() {
    ListenableFuture<Boolean> isUserEligibleForFreeCallFuture =
        ServiceFactory.getAtroposService().checkFirstCall();
    boolean isEligible;

    try {
      // get() is reached only after isDone, so this never blocks: a pending check counts as
      // eligible, and only a completed true result makes it ineligible. Example: future still
      // running gives true; done with true gives false.
      if (isUserEligibleForFreeCallFuture.isDone() && isUserEligibleForFreeCallFuture.get()) {
        isEligible = false;
      } else {
        isEligible = true;
      }
    } catch (InterruptedException | ExecutionException e) {
      WiccaLogger.error(LOG_TAG, e);
      isEligible = true;
    }

    return isEligible;
  }
}
