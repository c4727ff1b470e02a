/*
 * Binds the verification screen: the flipper with its missed-call, OTP and failed children, the
 * code field, the numbers shown, and the buttons of each child. Verify (OTP), make call (missed
 * call) and try again (failed) all go through the permission check before verifying.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

/**
 * Looks up NumberVerificationActivity's views by id in source; findRequiredView fails when an id
 * is absent, naming the field or method in its message.
 */
public class NumberVerificationActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.NumberVerificationActivity target, Object source) {
    View view;
    target.viewFlipper = (ViewFlipper) finder.findRequiredView(source, co.prisalor.R.id.view_flipper, "field 'viewFlipper'");
    target.verificationCodeTextView = (EditText) finder.findRequiredView(source, co.prisalor.R.id.verification_code, "field 'verificationCodeTextView'");
    target.otpVerifyNumberTextView = (TextView) finder.findRequiredView(source, co.prisalor.R.id.otp_verify_number, "field 'otpVerifyNumberTextView'");
    target.verifyNumberTextView = (TextView) finder.findRequiredView(source, co.prisalor.R.id.verifying_number, "field 'verifyNumberTextView'");
    target.resendCodeButton = (Button) finder.findRequiredView(source, co.prisalor.R.id.resend_code_button, "field 'resendCodeButton'");

    // The verify button is both stored in a field and given a click handler, so its description
    // names both.
    view = finder.findRequiredView(source, co.prisalor.R.id.verify_button, "field 'verifyButton' and method 'onCompleteClicked'");
    target.verifyButton = (Button) view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one's re-enable
    // is posted back to the main thread, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCompleteClicked();
      }
    });

    // This button and the three after it only get handlers and no fields, which is why reset has
    // nothing of theirs to clear.
    view = finder.findRequiredView(source, co.prisalor.R.id.make_call_btn, "method 'onMakeCallClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMakeCallClicked();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.try_again_button, "method 'onTryAgainClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTryAgainClicked();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.contact_support_btn, "method 'contactSupport'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.contactSupport();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.cancel_button, "method 'cancelVerification'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelVerification();
      }
    });
  }

  /**
   * Drops the activity's references to the views bound above; the click listeners set in inject
   * remain on the views themselves.
   */
  public static void reset(co.prisalor.app.ui.activities.NumberVerificationActivity target) {
    target.viewFlipper = null;
    target.verificationCodeTextView = null;
    target.otpVerifyNumberTextView = null;
    target.verifyNumberTextView = null;
    target.resendCodeButton = null;
    target.verifyButton = null;
  }
}
