/*
 * Binds the three NumberVerificationFailedActivity buttons to their handler methods: try again,
 * edit number and contact support. Each view is looked up as required, so a layout missing one of
 * the ids fails when inject runs rather than on click. Each listener is debounced against rapid
 * repeat clicks. reset has no bound fields to clear and does nothing.
 */
package co.prisalor.app.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class NumberVerificationFailedActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.NumberVerificationFailedActivity target, Object source) {
    View view;
    // The description string names the target method and is only used in the error message when
    // the view is absent.
    view = finder.findRequiredView(source, R.id.try_again_button, "method 'handleTryAgainClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.handleTryAgainClick();
        }
      });
    view = finder.findRequiredView(source, R.id.edit_button, "method 'resetAppStateAndStartSignupUpEnterPhoneActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.resetAppStateAndStartSignupUpEnterPhoneActivity();
        }
      });
    view = finder.findRequiredView(source, R.id.contact_support_btn, "method 'onSupportButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSupportButtonClick();
        }
      });
  }

  public static void reset(co.prisalor.app.ui.activities.NumberVerificationFailedActivity target) {
  }
}
