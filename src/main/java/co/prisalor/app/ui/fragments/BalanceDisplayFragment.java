/*
 * Shows the account screen: the user's balance, a second balance line in USD, the active phone
 * number and an icon that marks a lost stream connection, plus click targets that open other
 * screens. onCreateView inflates the layout, binds the views through ButterKnife and builds three
 * event handlers. onResume subscribes them to the balance, conversion-rate and stream-connection
 * events and redraws from current values, and onPause unsubscribes them. Event callbacks hop to
 * the UI thread before touching views, and onResume and onStop switch the activity's action bar
 * between the account look and the app look.
 */
package co.prisalor.app.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.ui.activities.AccountSummaryActivity;
import co.prisalor.app.ui.activities.BillingAndPaymentsActivity;
import co.prisalor.app.ui.activities.ChangeActiveNumberActivity;
import co.prisalor.app.ui.activities.PaymentActivity;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.zeus.UserProfile;

import to.talk.stream.StreamClient;

public class BalanceDisplayFragment extends Fragment {
    private static final String LOG_TAG = BalanceDisplayFragment.class.getSimpleName();

    /**
     * These are held in fields so that the same instances added in onResume can be removed in
     * onPause; a fresh instance would not match the registered one.
     */
    private EventHandler<Float> balanceChangeEventHandler;
    private EventHandler<Float> conversionRateChangeEventHandler;
    private EventHandler<StreamClient.PseudoConnectionState> pseudoConnectionEventHandler;

    // Bound by BalanceDisplayFragment$$ViewInjector
    TextView balanceView;
    TextView balanceInDollarsView;
    ImageView connectionUnavailableIcon;
    TextView accountPhoneNumber;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.balance_display_fragment, parent, false);

        // Views are bound and handlers built only when the activity is not finishing; otherwise
        // both stay null.
        if (!getActivity().isFinishing()) {
            ButterKnife.inject(this, v);

            initEventHandlers();
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        final KuberService kuber = ServiceFactory.getKuberService();

        // Unsubscribing here stops events from reaching the views while the fragment is out of the
        // foreground; onResume re-adds the same handlers.
        kuber.balanceChangeEvent.removeHandler(balanceChangeEventHandler);
        kuber.conversionRateChangeEvent.removeHandler(conversionRateChangeEventHandler);

        ServiceFactory.getConnectionService().getStreamClient().onPseudoConnectionStateChange.removeHandler(pseudoConnectionEventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackScreenView("profile");

        KuberService kuber = ServiceFactory.getKuberService();

        kuber.balanceChangeEvent.addHandler(balanceChangeEventHandler);
        kuber.conversionRateChangeEvent.addHandler(conversionRateChangeEventHandler);

        ServiceFactory.getConnectionService().getStreamClient().onPseudoConnectionStateChange.addHandler(pseudoConnectionEventHandler);

        // Changes that happened while paused were not heard, so the icon, number and balances are
        // all read afresh here, after subscribing.
        postConnectionUnavailable(!StreamClientUtils.getInstance().isUserOnStream());

        // Set the active number which is displayed on the account page
        accountPhoneNumber.setText(ServiceFactory.getZeusService().getProfile().getActiveNumber().getFormattedNumber());

        updateBalanceViews();

        setAccountActionBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Restores the app-wide title and logo on leaving; the title flag is omitted, so the bar
        // shows only the logo and home.
        setAppActionBar();
    }

    /**
     * Click handler for {@code R.id.earn_free_credits_button}.
     */
    void moveToOffersTab() {
        // Opens the offers screen through a view intent on this URI rather than a class reference,
        // so it reaches whichever activity is registered for that URI.
        Uri offersScreenUri = Uri.parse("ringo://screen/offers");
        startActivity(new Intent(Intent.ACTION_VIEW, offersScreenUri));
    }

    /**
     * Show the change active number screen.
     * Click handler for {@code R.id.current_number_section}.
     */
    void startSomeActivity() {
        // Only if the user has multiple numbers we should show this overlay screen
        final ZeusService zeusService = ServiceFactory.getZeusService();
        final UserProfile userProfile = zeusService.getProfile();
        // With one number or none there is nothing to switch to, so the click does nothing.
        if (userProfile.getNumberCount() > 1) {
            final Intent intent = new Intent(getActivity(), ChangeActiveNumberActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Open the account summary screen.
     * Click handler for {@code R.id.your_account_section}.
     */
    void startAccountSummartActivity() {
        startActivity(new Intent(getActivity(), AccountSummaryActivity.class));
    }

    private void setAppActionBar() {
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setTitle(co.prisalor.R.string.app_name);
            actionBar.setLogo(R.drawable.logo_with_space);
        }
    }

    private void setAccountActionBar() {
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Unlike setAppActionBar, this adds DISPLAY_SHOW_TITLE, so the your_account title is
            // visible.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.your_account);
            actionBar.setLogo(R.drawable.logo_with_space);
        }
    }

    /**
     * Each handler forwards to a private method of this fragment. The Float payloads are not used
     * for drawing, because updateBalanceViews rereads both values from the services.
     */
    private void initEventHandlers() {
        balanceChangeEventHandler = new EventHandler<Float>() {
            @Override
            public void onEvent(Float value) {
                BalanceDisplayFragment.this.onBalanceChanged(value);
            }
        };

        conversionRateChangeEventHandler = new EventHandler<Float>() {
            @Override
            public void onEvent(Float value) {
                BalanceDisplayFragment.this.onConversionRateChanged(value);
            }
        };

        pseudoConnectionEventHandler = new EventHandler<StreamClient.PseudoConnectionState>() {
            @Override
            public void onEvent(StreamClient.PseudoConnectionState value) {
                onPseudoConnectionStateChanged(value);
            }
        };
    }

    private void onBalanceChanged(Float value) {
        WiccaLogger.debug(LOG_TAG, "Balance change event fired");
        // The redraw goes through runOnUiThread because views may only be touched on the main
        // thread, and the thread that fires the event is not fixed here.
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                updateBalanceViews();
            }
        });
    }

    private void onConversionRateChanged(Float value) {
        WiccaLogger.debug(LOG_TAG, "Conversion rate change event fired");
        getActivity().runOnUiThread(new Runnable(){
            @Override
            public void run() {
                updateBalanceViews();
            }
        });
    }

    private void onPseudoConnectionStateChanged(StreamClient.PseudoConnectionState value) {
        // Only the Disconnected state shows the icon; every other state hides it.
        postConnectionUnavailable(value == StreamClient.PseudoConnectionState.Disconnected);
    }

    /**
     * Reads the balance from the profile and the rate from the kuber service, then fills both text
     * views. If either value is NaN, both views are cleared; for example, a balance of 5.0 with a
     * NaN rate leaves both empty.
     */
    final void updateBalanceViews() {
        final UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        final float balanceInLocalCurrency = userProfile.getBalance();
        final String localCountry = userProfile.getPrimaryCountry();
        final KuberService kuber = ServiceFactory.getKuberService();
        final float conversionRate = kuber.getConversionRate();

        if (!Float.isNaN(balanceInLocalCurrency) && !Float.isNaN(conversionRate)) {
            final String balance = CurrencyUtils.formatCurrency(balanceInLocalCurrency, localCountry, conversionRate);
            balanceView.setText(balance);

            // Don't show balance in USD if local country is US
            if (!"US".equals(localCountry)) {
                // For a primary country of US this line is not reached, so the second view keeps
                // whatever text it had. The value is formatted to two decimals; for example, 3.456
                // gives (USD 3.46).
                final String balanceInUSD = String.format("(USD %.2f)", balanceInLocalCurrency);
                balanceInDollarsView.setText(balanceInUSD);
            }
        } else {
            // error state, clear the balance views
            balanceView.setText("");
            balanceInDollarsView.setText("");
        }
    }

    private void postConnectionUnavailable(final boolean shouldShow) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setConnectionIconVisible(shouldShow);
            }
        });
    }

    private void setConnectionIconVisible(boolean visible) {
        // GONE is used rather than INVISIBLE, so the icon frees its layout space when hidden.
        connectionUnavailableIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Click handler for {@code R.id.connection_unavailable}.
     */
    void handleNoConnectionIconClick() {
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        ErrorStatesManager.showCreditsUpdateError(getActivity(), fm);
    }

    /**
     * Click handler for {@code R.id.buy_btn}.
     */
    void buyCredits() {
        final NetworkUtils networkUtils = NetworkUtils.getInstance(getActivity());
        // Without a connection, no analytics events are sent and a network error is shown instead
        // of the payment screen.
        if (networkUtils.isConnected()) {
            final Intent buyIntent = new Intent(getActivity(), PaymentActivity.class);

            // The flow-start event goes to both trackers before the payment screen opens.
            AnalyticsTracker.getInstance().trackEventWithoutLabel("client_payment", "payment_flow_started");
            MedusaAnalyticsTracker.getInstance().enqueueEvent(new AnalyticsEvent("payment_flow_started"));
            startActivity(buyIntent);
        } else {
           ErrorStatesManager.showNetworkError(getActivity(), getActivity().getSupportFragmentManager());
        }
    }

    /**
     * Open the Billing and Payments page.
     * Click handler for {@code R.id.billing_and_payments_section}.
     */
    void openBillingAndPaymentsPage() {
        final Intent billingAndPaymentsIntent = new Intent(getActivity(), BillingAndPaymentsActivity.class);
        startActivity(billingAndPaymentsIntent);
    }
}
