/*
 * Shows the billing screen, where the auto-recharge row reads "Off" or the formatted top-up
 * amount, and the transactions, auto-recharge and call-rates rows open their own activities.
 * Listeners are created once in onCreateActivity, added to KuberService's two auto-top-up events
 * in onResume and removed in onPause, so updates arrive only while the screen is in the
 * foreground. Each event re-reads the service's state and posts the redraw through the label's
 * view.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.event.EventHandler;

public class BillingAndPaymentsActivity extends BaseActivity {

    private final static String LOG_TAG = BillingAndPaymentsActivity.class.getSimpleName();

    /**
     * Package-private because the injector writes this field directly. It is null until
     * ButterKnife.inject runs.
     */
    TextView autoRechargeValue;

    /**
     * These handlers are held in fields so that onPause passes removeHandler the same instances
     * that onResume added.
     */
    private EventHandler<Float> autoTopUpAmountEventHandler;
    private EventHandler<Boolean> autoTopUpStatusChangeEventHandler;

    @Override
    protected void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_billing_and_payments);

        // This must come after setContentView, because it looks up views in the inflated layout
        // and fills autoRechargeValue and the click listeners.
        ButterKnife.inject(this);

        // The section's click listener stays attached, but a GONE view cannot be tapped.
        if ( ServiceFactory.getZeusService().getProfile().isAutoRechargeHidden() ) {
            findViewById(R.id.auto_recharge_section).setVisibility(View.GONE);
        }

        // The handlers must exist before onResume registers them, and onResume always runs after
        // creation.
        bindAutoTopUpHandlers();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch ( item.getItemId() ) {
            // The action-bar up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        final KuberService service = ServiceFactory.getKuberService();

        service.autoTopUpStatusChangeEvent.addHandler(autoTopUpStatusChangeEventHandler);
        service.autoTopUpAmountChangeEvent.addHandler(autoTopUpAmountEventHandler);

        // Changes made while the screen was paused were not delivered, so the label is refreshed
        // here.
        updateAutoRechargeValue();

    }

    @Override
    protected void onPause() {
        super.onPause();

        final KuberService service = ServiceFactory.getKuberService();

        // Unregistering keeps the service from calling into a paused or destroyed activity.
        service.autoTopUpStatusChangeEvent.removeHandler(autoTopUpStatusChangeEventHandler);
        service.autoTopUpAmountChangeEvent.removeHandler(autoTopUpAmountEventHandler);
    }

    /**
     * Called from the click listener that the injector attaches to R.id.transactions.
     */
    void handleTransactionsClick() {
        final Intent i = new Intent(this, TransactionActivity.class);
        startActivity(i);
    }

    void startAutoRechargeDetailsActivity() {
        final Intent intent = new Intent(this, AutoRechargeDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Sets the text next to Auto Recharge to Off/amount
     */
    final void updateAutoRechargeValue() {

        final KuberService service = ServiceFactory.getKuberService();

        final boolean autoRechargeOn = service.isAutoTopUpEnabled();
        // The amount is read even when auto-recharge is off, but it is only shown when it is on.
        final float autoTopUpAmount = service.getAutoTopUpAmount();

        if (autoRechargeOn) {
            // The service's conversion rate and the user's currency code are passed with the
            // amount, so the amount is not shown raw.
            final float conversionRate = service.getConversionRate();
            final String formattedAmount = CurrencyUtils.formatCurrency(
                    autoTopUpAmount,
                    ServiceFactory.getZeusService().getProfile().getCurrencyCode(),
                    conversionRate
            );
            autoRechargeValue.setText(formattedAmount);
        } else {
            autoRechargeValue.setText(R.string.off);
        }

    }

    private void bindAutoTopUpHandlers() {
        // Each method reference is bound once here so that the same object can be added and later
        // removed.
        autoTopUpStatusChangeEventHandler = this::onAutoTopUpStatusChanged;
        autoTopUpAmountEventHandler = this::onAutoTopUpAmountChanged;
    }

    private void onAutoTopUpStatusChanged(final Boolean enabled) {
        WiccaLogger.debug(LOG_TAG, "Auto Top-up status changed:" + enabled);

        //Post to main thread so UI shows changes
        autoRechargeValue.post(this::updateAutoRechargeValue);
    }

    /**
     * The event's value is ignored and the amount is re-read from the service, so both events use
     * the same refresh path.
     */
    private void onAutoTopUpAmountChanged(final Float ignored) {
        //Post to main thread so UI shows changes
        autoRechargeValue.post(this::updateAutoRechargeValue);
    }

    void openCallRates() {
        final Intent i = new Intent(this, CallRatesActivity.class);
        startActivity(i);
    }
}
