/*
 * Binds the entered-number text view and connects three buttons to AccountFoundActivity: the yes
 * button to showYesWarning, the no button to showNoWarning, and the support button to
 * onSupportButtonClick. The quoted method names in the lookup strings label failure messages. The
 * debouncing listeners drop rapid repeat taps.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AccountFoundActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.AccountFoundActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, co.prisalor.R.id.user_entered_number, "field 'userEnteredNumberTextView'");
    target.userEnteredNumberTextView = (TextView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.used_before_yes_btn, "method 'showYesWarning'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showYesWarning();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.used_before_no_btn, "method 'showNoWarning'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showNoWarning();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.contact_support, "method 'onSupportButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSupportButtonClick();
      }
    });
  }

  /**
   * Only the text view is cleared, because the button listeners are never stored in fields.
   */
  public static void reset(co.prisalor.app.ui.activities.AccountFoundActivity target) {
    target.userEnteredNumberTextView = null;
  }
}
