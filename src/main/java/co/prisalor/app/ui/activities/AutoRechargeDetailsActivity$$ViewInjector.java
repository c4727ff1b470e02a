/*
 * Binds AutoRechargeDetailsActivity's views from its layout and wires their listeners. The switch
 * forwards every checked change, with its new state, to handleAutoTopUpSwitchChange. The
 * change-amount button calls handleChangeAmount through a debouncing listener. inject runs from
 * ButterKnife.inject in onReady; reset clears the view fields.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class AutoRechargeDetailsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.AutoRechargeDetailsActivity target, Object source) {
    View view;
    // The description string names the field and method that need this id, and ButterKnife uses it
    // in its error if the view is missing from the layout.
    view = finder.findRequiredView(source, R.id.auto_top_up_switch, "field 'autoTopUpSwitch' and method 'handleAutoTopUpSwitchChange'");
    target.autoTopUpSwitch = (co.prisalor.utils.ui.widget.SmartListenerAwareSwitch) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          // p1 is the switch's new checked state.
          target.handleAutoTopUpSwitchChange(p1);
        }
      });
    target.otherDetailsView = finder.findRequiredView(source, R.id.other_details, "field 'otherDetailsView'");
    target.autoRechargeAmountLocalView = (TextView) finder.findRequiredView(source, R.id.auto_recharge_value_local, "field 'autoRechargeAmountLocalView'");
    target.autoRechargeAmountUsdView = (TextView) finder.findRequiredView(source, R.id.auto_recharge_value_usd, "field 'autoRechargeAmountUsdView'");
    view = finder.findRequiredView(source, R.id.change_amount_btn, "method 'handleChangeAmount'");
    // ButterKnife's debouncing listener ignores a click that arrives while an earlier one is still
    // being handled, so one tap starts only one selection page.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.handleChangeAmount();
        }
      });
  }

  /**
   * Only the fields are cleared; the listeners set in inject stay attached to the views.
   */
  public static void reset(co.prisalor.app.ui.activities.AutoRechargeDetailsActivity target) {
    target.autoTopUpSwitch = null;
    target.otherDetailsView = null;
    target.autoRechargeAmountLocalView = null;
    target.autoRechargeAmountUsdView = null;
  }
}
