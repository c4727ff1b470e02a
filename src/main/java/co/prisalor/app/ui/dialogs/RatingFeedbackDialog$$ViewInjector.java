/*
 * Wires RatingFeedbackDialog's views from a source view. It binds the description field, routes
 * the fourth check box's checked changes to the dialog's othersCheckBox, and collects the four
 * check boxes into checkBoxes in first-to-fourth order. buildFeedback relies on that order to pair
 * each box with a feedback code. reset clears the two bound fields again.
 */
package co.prisalor.app.ui.dialogs;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.ButterKnife;

import co.prisalor.R;

public class RatingFeedbackDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.dialogs.RatingFeedbackDialog target, Object source) {
    target.problemDescriptionEditText = (EditText) finder.findRequiredView(source, R.id.problem_description, "field 'problemDescriptionEditText'");
    ((CompoundButton) finder.findRequiredView(source, R.id.fourth_check_box, "method 'othersCheckBox'")).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(
        CompoundButton button,
        boolean checked
      ) {
        target.othersCheckBox(checked);
      }
    });
    // The fourth box is both listened to above and placed last here; buildFeedback treats the last
    // entry as the free-text option.
    target.checkBoxes = ButterKnife.Finder.listOf(
      (AppCompatCheckBox) finder.findRequiredView(source, R.id.first_check_box, "checkBoxes"), 
      (AppCompatCheckBox) finder.findRequiredView(source, R.id.second_check_box, "checkBoxes"), 
      (AppCompatCheckBox) finder.findRequiredView(source, R.id.third_check_box, "checkBoxes"), 
      (AppCompatCheckBox) finder.findRequiredView(source, R.id.fourth_check_box, "checkBoxes"));
  }

  public static void reset(co.prisalor.app.ui.dialogs.RatingFeedbackDialog target) {
    target.problemDescriptionEditText = null;
    target.checkBoxes = null;
  }
}
