/*
 * Closable banner shown when the user's balance is below a threshold, with buttons to buy credit
 * or open the offers screen. It keeps the last seen balance in the store under USER_BALANCE and
 * listens to the balance-change event, so a drop below the threshold can clear the closed flag and
 * bring the banner back. clearRefreshCallback removes that listener; until then the event keeps
 * calling onBalanceChanged for this banner.
 */
package co.prisalor.app.ui.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.PaymentActivity;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.zeus.UserProfile;

public class LowBalanceBanner extends Banner {

  private static final String LOG_TAG = LowBalanceBanner.class.getSimpleName();
  private static final String BALANCE_PREF_KEY = "USER_BALANCE";
  private static final float THRESHOLD_BALANCE = 2;
  private static final float THRESHOLD_BALANCE_INDIA = 10;

  private static final String PREF_KEY = "LOW_BALANCE_BANNER_CLOSED";
  private EventHandler<Float> balanceChangeEventHandler;

  public LowBalanceBanner(ViewGroup parent, KeyValueStore prefStore,
                          RefreshCallback refreshCallback, Context context) {
    super(R.layout.low_balance_banner, R.id.low_balance_banner_close_btn,
        parent,
        PREF_KEY,
        prefStore,
        refreshCallback, context);

    final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();

    float balance = userProfile.getBalance();
    // Seeds the previous balance so the first change event compares against the value seen at
    // construction.
    prefStore.putFloat(BALANCE_PREF_KEY, balance);

    Event<Float> balanceChangeEvent = ServiceFactory.getKuberService().balanceChangeEvent;
    // The lambda captures the constructor arguments rather than fields, and is kept in a field so
    // clearRefreshCallback can remove this same instance.
    balanceChangeEventHandler = payload -> onBalanceChanged(prefStore,
        userProfile,
        refreshCallback,
        (Float) payload);
    balanceChangeEvent.addHandler(balanceChangeEventHandler);

    bannerRootView.findViewById(R.id.buy_btn).setOnClickListener(v -> openPayment(context, v));

    bannerRootView.findViewById(R.id.earncredits_btn).setOnClickListener(v -> openOffers(context,
        v));

    updateBalanceText(userProfile, balance);
  }

  static void onBalanceChanged(KeyValueStore prefStore, UserProfile userProfile,
                               RefreshCallback refreshCallback, Float balance) {
    WiccaLogger.debug(LOG_TAG, "Balance Change Event Fired");
    float prevBalance = prefStore.getFloat(BALANCE_PREF_KEY);
    // The active country picks the threshold here: 10 for "IN", otherwise 2, compared against the
    // raw balance.
    float threshold = userProfile.getActiveCountry().equals("IN") ? THRESHOLD_BALANCE_INDIA : THRESHOLD_BALANCE;
    // Re-enable the banner once the balance drops below the threshold again
    if (balance < threshold && prevBalance > threshold) {
      // Example for IN: previous 12 and new 8 resets the flag; previous exactly 10 does not, since
      // both comparisons are strict.
      prefStore.putBoolean(PREF_KEY, false);
    }
    if (refreshCallback != null) {
      refreshCallback.onRefresh();
    }
    // Stored after the check so the next event compares against this balance.
    prefStore.putFloat(BALANCE_PREF_KEY, balance);
  }

  static void openPayment(Context context, View v) {
    Intent intent = new Intent(context, PaymentActivity.class);
    context.startActivity(intent);
  }

  static void openOffers(Context context, View v) {
    final Uri offersScreenUri = Uri.parse("ringo://screen/offers");
    Intent intent = new Intent(Intent.ACTION_VIEW, offersScreenUri);
    context.startActivity(intent);
  }

  private void updateBalanceText(UserProfile userProfile, float balance) {
    String formattedBalance = CurrencyUtils
        .formatCurrency(balance, userProfile.getPrimaryCountry(),
            ServiceFactory.getKuberService().getConversionRate());
    final TextView balanceTv = (TextView) bannerRootView.findViewById(R.id.balance_low);
    String balanceStr = TaggerString.from(context.getString(R.string.balance_low))
        .with("amount", formattedBalance)
        .format();
    balanceTv.setText(balanceStr);
  }

  @Override
  protected boolean isEligible() {
    boolean isEligible;
    final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    String country = userProfile.getPrimaryCountry();
    float balance = userProfile.getBalance();
    float currencyRate = ServiceFactory.getKuberService().getConversionRate();
    // A NaN balance or rate makes the banner ineligible. Here the primary country decides: for
    // "IN" the balance is multiplied by the conversion rate before comparing with 10, so rate 1.5
    // and balance 6 give 9 and the banner is eligible; elsewhere the raw balance is compared with
    // 2.
    if (Float.isNaN(balance) || Float.isNaN(currencyRate)) {
      isEligible = false;
    } else if (country.equals("IN")) {
      isEligible = balance * currencyRate < THRESHOLD_BALANCE_INDIA;
    } else {
      isEligible = balance < THRESHOLD_BALANCE;
    }
    return isEligible;
  }

  @Override
  public void clearRefreshCallback() {
    super.clearRefreshCallback();
    ServiceFactory.getKuberService().balanceChangeEvent.removeHandler(balanceChangeEventHandler);
  }
}
