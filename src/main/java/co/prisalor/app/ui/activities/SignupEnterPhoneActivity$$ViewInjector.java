/*
 * Binds the sign-up screen's views to the fields of a SignupEnterPhoneActivity and wires their
 * events back into its methods. inject looks up each view by id in source, casts it and stores it
 * on the target. It then attaches listeners: every text edit reruns the Next-button check, a Next
 * tap runs the submit handler, and touching the country spinner goes to the activity's picker
 * handler. reset clears the same seven fields so the views are no longer referenced.
 */
package co.prisalor.app.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class SignupEnterPhoneActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SignupEnterPhoneActivity target, Object source) {
    View view;
    // The description string names the field and method being bound, so a failed lookup of a
    // required id reports exactly what could not be injected.
    view = finder.findRequiredView(source, R.id.user_first_name, "field 'userFirstNameView' and method 'enableNextButtonIfTextFieldsAreNotEmpty'");
    target.userFirstNameView = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableNextButtonIfTextFieldsAreNotEmpty();
      }
    });
    view = finder.findRequiredView(source, R.id.user_last_name, "field 'userLastNameView' and method 'enableNextButtonIfTextFieldsAreNotEmpty'");
    target.userLastNameView = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableNextButtonIfTextFieldsAreNotEmpty();
      }
    });
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumberTextView' and method 'enableNextButtonIfTextFieldsAreNotEmpty'");
    target.phoneNumberTextView = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableNextButtonIfTextFieldsAreNotEmpty();
      }
    });
    view = finder.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'handleNextButtonClick'");
    target.nextButton = (Button) view;
    // DebouncingOnClickListener drops taps that arrive in quick succession, so rapid double taps
    // do not start the submit path twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleNextButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.country_code_spinner, "field 'countryCodeSpinner' and method 'handleCountryCodeSpinnerTouch'");
    target.countryCodeSpinner = (Spinner) view;
    // The handler's boolean becomes the touch result; returning true consumes the event, which
    // keeps the spinner from opening its own dropdown.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.handleCountryCodeSpinnerTouch();
      }
    });
    // The disclaimer gets only a field assignment and no listener, because its text and links are
    // set up by the activity itself.
    target.disclaimerTextView = (TextView) finder.findRequiredView(source, R.id.disclaimer_legal, "field 'disclaimerTextView'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailTextView' and method 'enableNextButtonIfTextFieldsAreNotEmpty'");
    target.emailTextView = (TextView) view;
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.enableNextButtonIfTextFieldsAreNotEmpty();
      }
    });
  }

  /**
   * Nulls every field that inject assigned; the attached listeners stay on the views themselves.
   */
  public static void reset(SignupEnterPhoneActivity target) {
    target.userFirstNameView = null;
    target.userLastNameView = null;
    target.phoneNumberTextView = null;
    target.nextButton = null;
    target.countryCodeSpinner = null;
    target.disclaimerTextView = null;
    target.emailTextView = null;
  }
}
