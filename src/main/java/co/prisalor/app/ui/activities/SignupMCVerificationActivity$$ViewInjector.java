/*
 * Wires SignupMCVerificationActivity's views for ButterKnife. inject stores the make-call button
 * in _makeCallButton and gives the support button a debouncing click listener that calls
 * onSupportButtonClick. reset clears the button field again. Each findRequiredView call passes a
 * description string naming the field or method the view is bound to.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class SignupMCVerificationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SignupMCVerificationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.make_call_btn, "field '_makeCallButton'");
    target._makeCallButton = (Button) view;
    view = finder.findRequiredView(source, R.id.contact_support_btn, "method 'onSupportButtonClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSupportButtonClick();
        }
      });
  }

  /**
   * Only the button field is cleared; the support button's click listener is left attached.
   */
  public static void reset(SignupMCVerificationActivity target) {
    target._makeCallButton = null;
  }
}
