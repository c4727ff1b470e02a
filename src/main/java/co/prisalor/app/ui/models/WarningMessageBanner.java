/*
 * Banner with no close button or store, whose title, message and optional link come from the first
 * entry of a fetched message-banner list. It starts ineligible; the fetch callback runs on
 * RingoExecutors.ui, sets canBeDisplayed and then always asks the owner to refresh, so shouldShow
 * becomes true only after a non-empty result arrives.
 */
package co.prisalor.app.ui.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.activecall.RingoExecutors;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.pontus.PontusClient;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.List;

public class WarningMessageBanner extends Banner {
  private static final String LOG_TAG = WarningMessageBanner.class.getSimpleName();
  private boolean canBeDisplayed;

  public WarningMessageBanner(ViewGroup parent, RefreshCallback refreshCallback, Context context) {
    super(R.layout.message_banner, parent, refreshCallback, context);
    canBeDisplayed = false;

    Futures.addCallback(ServiceFactory.getPontusService().fetchMessageBanner(),
        new FutureCallback<List<PontusClient.BannerContent>>() {
          @Override
          public void onSuccess(List<PontusClient.BannerContent> result) {
            // An empty list keeps the banner hidden; entries after the first are never used.
            if (result.isEmpty()) {
              canBeDisplayed = false;
              refreshCallback.onRefresh();
              return;
            }
            PontusClient.BannerContent banner = result.get(0);
            WiccaLogger.debug(LOG_TAG, "Displaying banner: "+banner);
            showTitle(banner.title);
            showMessage(banner.description);
            // Without a link no click action is set; with one, tapping anywhere on the banner
            // opens it through an ACTION_VIEW intent.
            if (!Strings.isNullOrEmpty(banner.link)) {
              setOpenLinkAction(banner.link);
            }
            canBeDisplayed = true;
            refreshCallback.onRefresh();
          }

          @Override
          public void onFailure(Throwable failure) {
            WiccaLogger.error(LOG_TAG, "Could not fetch banner: {}", failure.getMessage());
            // A failure is handled like an empty result: hidden, then refreshed.
            canBeDisplayed = false;
            refreshCallback.onRefresh();
          }
        },
        RingoExecutors.ui);
  }

  private void showTitle(String title) {
    WiccaLogger.debug(LOG_TAG, title);
    ((TextView) bannerRootView.findViewById(R.id.title)).setText(title);
  }

  private void showMessage(String message) {
    WiccaLogger.debug(LOG_TAG, message);
    ((TextView) bannerRootView.findViewById(R.id.message)).setText(message);
  }

  private void setOpenLinkAction(String url) {
    bannerRootView.setOnClickListener(view -> openUrl(url, view));
  }

  final void openUrl(String url, View view) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    context.startActivity(browserIntent);
  }

  @Override
  protected boolean isEligible() {
     // Because the store is null, Banner.shouldShow reduces to this value.
     return canBeDisplayed;
  }
}
