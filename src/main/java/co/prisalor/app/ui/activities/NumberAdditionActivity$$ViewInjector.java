/*
 * Binds the four views of NumberAdditionActivity from the inflated layout and routes their events
 * to the activity's package-private methods, while reset drops the same references again. Every
 * lookup uses findRequiredView, so inject must run after the layout is set, and a missing id stops
 * injection with the quoted field description in the error.
 */
package co.prisalor.app.ui.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class NumberAdditionActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final NumberAdditionActivity target, Object source) {
    target.titleText = (TextView) finder.findRequiredView(source, R.id.add_number_text, "field 'titleText'");
    View view;
    view = finder.findRequiredView(source, R.id.country_code_spinner, "field 'countryCodeSpinner' and method 'handleCountryCodeSpinnerTouch'");
    target.countryCodeSpinner = (Spinner) view;
    // This touch listener takes the place of the spinner's own dropdown. showCountryPicker always
    // returns true, so the touch is consumed and the country picker dialog opens instead.
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override
        public boolean onTouch(View touchedView, MotionEvent event) {
          return target.showCountryPicker();
        }
      });
    view = finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumberEditText' and method 'onNumberChanged'");
    target.phoneNumberEditText = (EditText) view;
    ((TextView) view).addTextChangedListener(
      new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
          // Runs after every edit, so the next button is enabled exactly while the field holds
          // text. The other two callbacks are left empty.
          target.updateNextButton();
        }
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
      });
    view = finder.findRequiredView(source, R.id.next_button, "field 'nextButton' and method 'makeVerificationCall'");
    target.nextButton = (Button) view;
    // ButterKnife's debouncing listener drops clicks that arrive in quick succession, so a double
    // tap does not start two verification attempts.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View clickedView) {
          target.makeVerificationCall();
        }
      });
  }

  /**
   * Nulls the same four fields that inject assigned, so the activity no longer holds these views
   * afterwards.
   */
  public static void reset(NumberAdditionActivity target) {
    target.titleText = null;
    target.countryCodeSpinner = null;
    target.phoneNumberEditText = null;
    target.nextButton = null;
  }
}
