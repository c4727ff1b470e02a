/*
 * Binds CallSummaryActivity's annotated fields to views found in a source object and clears them
 * again. inject looks up each id as a required view, casts it to the field's type and assigns it.
 * The older-calls header gets both its field and a click listener that calls
 * handleOlderCallsHeaderClick. The four checkboxes are collected in a fixed first-to-fourth order,
 * which the activity relies on to map positions to remark codes and to treat the last box
 * specially. reset nulls every field.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;
import co.prisalor.app.conman.EffectivePriceView;
import co.prisalor.app.conman.OriginalPriceView;
import co.prisalor.utils.ui.widget.TimeView;

public class CallSummaryActivity$$ViewInjector {
  /**
   * The finder resolves ids against source, which for an activity is the activity itself. Each
   * description string names the field, so a missing view fails with an error that identifies it.
   */
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.CallSummaryActivity target, Object source) {
    View view;
    // One local is reused for every lookup, and each result is cast to the target field's type.
    view = finder.findRequiredView(source, R.id.scroll_view, "field '_scrollView'");
    target._scrollView = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.container, "field '_containerView'");
    target._containerView = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.contact_avatar, "field '_avatarImageView'");
    target._avatarImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.contact_name, "field '_contactNameTextView'");
    target._contactNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.contact_number, "field '_contactNumberTextView'");
    target._contactNumberTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.phone_type, "field '_phoneTypeImageView'");
    target._phoneTypeImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.cost, "field '_effectivePriceView'");
    // These casts need the layout to declare the custom view classes at these ids; a mismatch
    // fails here with a ClassCastException.
    target._effectivePriceView = (EffectivePriceView) view;
    view = finder.findRequiredView(source, R.id.originalCost, "field '_originalPriceView'");
    target._originalPriceView = (OriginalPriceView) view;
    view = finder.findRequiredView(source, R.id.flag, "field '_flagImageView'");
    target._flagImageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.timeRemote, "field '_remoteTimeView'");
    target._remoteTimeView = (TimeView) view;
    view = finder.findRequiredView(source, R.id.last_call, "field '_lastCallTextView'");
    target._lastCallTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.last_call_details, "field '_lastCallDetailsTextView'");
    target._lastCallDetailsTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.call_log, "field '_callLogView'");
    // Fields typed as plain View take the result without a cast.
    target._callLogView = view;
    view = finder.findRequiredView(source, R.id.call_history, "field '_callHistoryView'");
    target._callHistoryView = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.call_quality_feedback, "field '_callQualityFeedbackView'");
    target._callQualityFeedbackView = view;
    view = finder.findRequiredView(source, R.id.rating_bar, "field '_ratingBar'");
    target._ratingBar = (RatingBar) view;
    view = finder.findRequiredView(source, R.id.older_calls, "field '_olderCallsHeadingTextView'");
    target._olderCallsHeadingTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.feedback_description, "field '_feedbackDescriptionView'");
    target._feedbackDescriptionView = view;
    view = finder.findRequiredView(source, R.id.problem_description, "field '_problemDescriptionTextView'");
    target._problemDescriptionTextView = (EditText) view;
    view = finder.findRequiredView(source, R.id.details_and_feedback, "field '_detailsAndFeedbackView'");
    target._detailsAndFeedbackView = view;
    view = finder.findRequiredView(source, R.id.expand_collapse_button, "field '_expandCollapseButton'");
    target._expandCollapseButton = (ImageView) view;
    // One lookup serves both the field and the click method, so its description names both.
    view = finder.findRequiredView(source, R.id.older_calls_header, "field '_olderCallsHeaderView' and method 'handleOlderCallsHeaderClick'");
    target._olderCallsHeaderView = view;
    // The debouncing listener collapses rapid repeat clicks into one, so the header does not
    // toggle twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View p0
        ) {
          target.handleOlderCallsHeaderClick();
        }
      });
    // The list order fixes the checkbox positions that sendFeedbackToServer and the last-box
    // listener index into.
    target._checkBoxes = ButterKnife.Finder.listOf(
        (CheckBox) finder.findRequiredView(source, R.id.first_check_box, "_checkBoxes"), 
        (CheckBox) finder.findRequiredView(source, R.id.second_check_box, "_checkBoxes"), 
        (CheckBox) finder.findRequiredView(source, R.id.third_check_box, "_checkBoxes"), 
        (CheckBox) finder.findRequiredView(source, R.id.fourth_check_box, "_checkBoxes"));
  }

  /**
   * Only drops the field references; the click listener set on the header view is left in place.
   */
  public static void reset(co.prisalor.app.ui.activities.CallSummaryActivity target) {
    target._scrollView = null;
    target._containerView = null;
    target._avatarImageView = null;
    target._contactNameTextView = null;
    target._contactNumberTextView = null;
    target._phoneTypeImageView = null;
    target._effectivePriceView = null;
    target._originalPriceView = null;
    target._flagImageView = null;
    target._remoteTimeView = null;
    target._lastCallTextView = null;
    target._lastCallDetailsTextView = null;
    target._callLogView = null;
    target._callHistoryView = null;
    target._callQualityFeedbackView = null;
    target._ratingBar = null;
    target._olderCallsHeadingTextView = null;
    target._feedbackDescriptionView = null;
    target._problemDescriptionTextView = null;
    target._detailsAndFeedbackView = null;
    target._expandCollapseButton = null;
    target._olderCallsHeaderView = null;
    target._checkBoxes = null;
  }
}
