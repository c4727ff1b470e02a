/*
 * Connects BillingAndPaymentsActivity to its layout. It assigns the autoRechargeValue label and
 * attaches click listeners to three required views, each of which calls a package-private method
 * on the activity. The description strings name the field or method in the error when a required
 * view is missing. reset clears only the field.
 */
package co.prisalor.app.ui.activities;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class BillingAndPaymentsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.BillingAndPaymentsActivity target, Object source) {
    // The view with id auto_recharge_value must be a TextView, or this cast fails.
    target.autoRechargeValue = (android.widget.TextView) finder.findRequiredView(source, R.id.auto_recharge_value, "field 'autoRechargeValue'");
    // The debouncing listener drops repeat clicks that come in quick succession, so a double tap
    // does not start two activities.
    finder.findRequiredView(source, R.id.transactions, "method 'handleTransactionsClick'").setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view
        ) {
          target.handleTransactionsClick();
        }
      });
    finder.findRequiredView(source, R.id.auto_recharge_section, "method 'startAutoRechargeDetailsActivity'").setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view
        ) {
          target.startAutoRechargeDetailsActivity();
        }
      });
    finder.findRequiredView(source, R.id.call_rates_section, "method 'openCallRates'").setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View view
        ) {
          target.openCallRates();
        }
      });
  }

  public static void reset(co.prisalor.app.ui.activities.BillingAndPaymentsActivity target) {
    // The click listeners stay on the views; only the field reference is dropped.
    target.autoRechargeValue = null;
  }
}
