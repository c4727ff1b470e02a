/*
 * Shows the user's auto-recharge setting as a switch and an amount, in local currency and, outside
 * the US, also in USD. All state comes from the Kuber service. onResume subscribes two event
 * handlers and paints the current values, and onPause unsubscribes them, so updates reach the
 * screen only while it is in the foreground. Both handlers move onto the UI thread before touching
 * views. Flipping the switch asks the service to change the setting; if it ends up enabled with no
 * credit, a dialog offers the payment screen.
 */
package co.prisalor.app.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.event.EventHandler;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.ui.widget.SmartListenerAwareSwitch;

public class AutoRechargeDetailsActivity extends BaseActivity {
    private static final String LOG_TAG =
            AutoRechargeDetailsActivity.class.getSimpleName();

    /**
     * These view fields are filled by the view injector during ButterKnife.inject in onReady, so
     * they are null before that and again after its reset.
     */
    TextView autoRechargeAmountLocalView;

    TextView autoRechargeAmountUsdView;

    /**
     * Created once in onReady so that the very same instances added in onResume are the ones
     * passed to removeHandler in onPause.
     */
    private EventHandler<Float> autoTopUpAmountChangeEventHandler;
    private EventHandler<Boolean> autoTopUpStatusChangeEventHandler;

    SmartListenerAwareSwitch autoTopUpSwitch;

    View otherDetailsView;

    @Override
    protected void onReady(Bundle savedInstanceBundle) {

        super.onReady(savedInstanceBundle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_auto_recharge_details);

        // Must come after setContentView, because the view lookups search the layout that was just
        // set.
        ButterKnife.inject(this);

        autoTopUpStatusChangeEventHandler
                = (enabled) -> onAutoTopUpStatusChanged(enabled);

        autoTopUpAmountChangeEventHandler
                = (amount) -> updateAmountOnUiThread(amount);
    }

    private void onAutoTopUpStatusChanged(Boolean enabled) {

        WiccaLogger.debug(LOG_TAG, "Auto Top-up status changed:" + enabled);

        // Posting to the switch's queue runs the refresh on the UI thread, whichever thread raised
        // the status event.
        autoTopUpSwitch.post(() -> refreshAutoTopUpState(enabled));
    }

    /**
     * The status event carries only a boolean, so the amount is read fresh from the service to
     * keep both displays in step.
     */
    final void refreshAutoTopUpState(Boolean enabled) {

        updateSwitchState(enabled);

        float amount = ServiceFactory
                .getKuberService()
                    .getAutoTopUpAmount();

        updateAmountDisplay(amount);
    }

    private void updateAmountOnUiThread(Float amount) {
        // Amount events get the same treatment as status events: view updates are pushed onto the
        // UI thread.
        runOnUiThread(() -> onAutoTopUpAmountChanged(amount));
    }

    private void onAutoTopUpAmountChanged(Float amount) {

        updateAmountDisplay(amount.floatValue());
    }

    @Override
    protected void onResume() {

        super.onResume();

        KuberService kuberService = ServiceFactory.getKuberService();

        kuberService
                .autoTopUpStatusChangeEvent
                    .addHandler(autoTopUpStatusChangeEventHandler);

        kuberService
                .autoTopUpAmountChangeEvent
                    .addHandler(autoTopUpAmountChangeEventHandler);

        // Paints the current values on every resume, because events raised while paused were
        // missed once the handlers were removed in onPause.
        updateSwitchState(kuberService.isAutoTopUpEnabled());

        updateAmountDisplay(kuberService.getAutoTopUpAmount());
    }

    @Override
    protected void onPause() {

        super.onPause();

        KuberService kuberService = ServiceFactory.getKuberService();

        kuberService
                .autoTopUpStatusChangeEvent
                    .removeHandler(autoTopUpStatusChangeEventHandler);

        kuberService
                .autoTopUpAmountChangeEvent
                    .removeHandler(autoTopUpAmountChangeEventHandler);
    }

    /**
     * Called by the switch's checked-change listener wired in the view injector. The service
     * reports back the resulting setting, whether the user has credit, and the amount.
     */
    void handleAutoTopUpSwitchChange(boolean enabled) {

        WiccaLogger
                .debug(LOG_TAG,
                        "User set auto top-up switch to: " + enabled);

        ServiceFactory
                .getKuberService()
                    .setAutoTopUp(enabled,
                            (updatedEnabled, hasCredit, amount)
                                    -> onSetAutoTopUpResult(updatedEnabled, hasCredit, amount));
    }

    final void onSetAutoTopUpResult(boolean enabled, boolean hasCredit, float amount) {

        WiccaLogger
                .debug(LOG_TAG, "Set auto top-up succeeded" + enabled);

        // Only the enabled-without-credit case prompts the user; disabling, or enabling with
        // credit, just logs. The dialog is built via runOnUiThread because the callback's thread
        // is not assumed.
        if (enabled && !hasCredit) {
            runOnUiThread(this::showNoCreditDialog);
        }
    }

    final void showNoCreditDialog() {
        // The result can arrive after the user has left, so no dialog is shown on an activity that
        // is already finishing.
        if (!isFinishing()) {

            AlertDialog alertDialog
                    = new AlertDialog
                        .Builder(this)
                            .setTitle(R.string.auto_recharge_enabled)
                            .setMessage(R.string.auto_recharge_no_credit)
                            .setNeutralButton(R.string.ok,
                                              AutoRechargeDetailsActivity::dismissDialog)
                            .setPositiveButton(R.string.buy_credits,
                                               (di, i)
                                                      -> onBuyCreditsClicked(di, i))
                            .show();

            UIUtils.tintDialog(alertDialog,
                    getResources().getColor(R.color.theme_color));
        }
    }

    /**
     * Static and shaped like DialogInterface.OnClickListener so it can be passed as a method
     * reference; the button index is ignored.
     */
    static void dismissDialog(DialogInterface dialog, int which) {

        dialog.dismiss();
    }

    final void onBuyCreditsClicked(DialogInterface dialog, int which) {

        dialog.dismiss();

        openPayment();
    }

    /**
     * Bound to the change-amount button in the view injector; the selection page refreshes credit
     * from the service when it pauses.
     */
    void handleChangeAmount() {

        Intent autoRechargeSelection
                = new Intent(this,
                AutoRechargeSelectionActivity.class);

        startActivity(autoRechargeSelection);
    }

    /**
     * For example, amount 10 with a non-US profile country: the local line is formatted by
     * CurrencyUtils using the service's conversion rate, and the USD line reads "(USD 10.00)".
     */
    private void updateAmountDisplay(float amount) {

        String countryCode = ServiceFactory
                .getZeusService()
                    .getProfile()
                        .getActiveCountry();

        String localAmount
                = CurrencyUtils
                    .formatCurrency(amount,
                            countryCode,
                            ServiceFactory
                                .getKuberService()
                                    .getConversionRate());

        autoRechargeAmountLocalView.setText(localAmount);

        // For "US" the local line already shows dollars, so the USD view is left untouched.
        if (! "US".equals(countryCode)) {
            String usdAmount = String.format("(USD %.2f)", amount);
            autoRechargeAmountUsdView.setText(usdAmount);
        }
    }

    private void updateSwitchState(Boolean enabled) {

        autoTopUpSwitch
                .setCheckedWithoutFiringListener(enabled);

        // The extra details apply only to an enabled auto-recharge, so they are hidden with GONE
        // when it is off.
        otherDetailsView
                .setVisibility(enabled
                                    ? View.VISIBLE
                                    : View.GONE);
    }

    private void openPayment() {

        // Connectivity is checked first; when offline, a network error is shown instead of
        // starting payment, and no analytics event is sent.
        if (NetworkUtils.getInstance(this).isConnected()) {

            Intent paymentActivityIntent
                    = new Intent(this,
                            PaymentActivity.class);

            AnalyticsTracker
                    .getInstance()
                        .trackEventWithoutLabel(
                                "client_payment",
                                "payment_flow_started");

            startActivity(paymentActivityIntent);

        } else {
            ErrorStatesManager
                    .showNetworkError(this,
                            getSupportFragmentManager());
        }
    }
}
