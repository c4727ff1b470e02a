/*
 * Binds BalanceDisplayFragment's views and click handlers to a layout that has already been
 * inflated. inject looks up each required id in the source through the finder, stores four views
 * in the target's package-private fields and gives six views debounced click listeners that call
 * back into the target. reset nulls those four fields again. inject must run before the fragment
 * touches the fields, and every listener keeps a reference to the target.
 */
package co.prisalor.app.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class BalanceDisplayFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final BalanceDisplayFragment target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the source; the quoted text names the
    // field or method in that failure message.
    view = finder.findRequiredView(source, R.id.balance, "field 'balanceView'");
    target.balanceView = (TextView) view;
    view = finder.findRequiredView(source, R.id.balance_in_dollars, "field 'balanceInDollarsView'");
    target.balanceInDollarsView = (TextView) view;
    view = finder.findRequiredView(source, R.id.connection_unavailable, "field 'connectionUnavailableIcon' and method 'handleNoConnectionIconClick'");
    target.connectionUnavailableIcon = (ImageView) view;
    // This view is both stored and clickable, so one lookup serves both the field and the
    // listener.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.handleNoConnectionIconClick();
        }
      });
    view = finder.findRequiredView(source, R.id.balance_display_phone_number, "field 'accountPhoneNumber'");
    target.accountPhoneNumber = (TextView) view;
    // Views that are bound only for a click are not kept in a field, which is why reset has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.earn_free_credits_button, "method 'moveToOffersTab'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.moveToOffersTab();
        }
      });
    view = finder.findRequiredView(source, R.id.current_number_section, "method 'startSomeActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.startSomeActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.your_account_section, "method 'startAccountSummartActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.startAccountSummartActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.buy_btn, "method 'buyCredits'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.buyCredits();
        }
      });
    view = finder.findRequiredView(source, R.id.billing_and_payments_section, "method 'openBillingAndPaymentsPage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.openBillingAndPaymentsPage();
        }
      });
  }

  /**
   * Clears only the field bindings; the click listeners stay set on the views themselves.
   */
  public static void reset(BalanceDisplayFragment target) {
    target.balanceView = null;
    target.balanceInDollarsView = null;
    target.connectionUnavailableIcon = null;
    target.accountPhoneNumber = null;
  }
}
