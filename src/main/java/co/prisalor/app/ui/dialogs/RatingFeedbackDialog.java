/*
 * Collects call-quality feedback for a rating passed in the fragment arguments, using four check
 * boxes and a submit button; the last box reveals a free-text field. On submit, the ticked boxes
 * are turned into a CallQualityFeedback and handed to the host activity, which must implement
 * RatingDialogListener. Any other dismissal reports a cancel instead, and the submitted flag
 * decides which of the two paths runs.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.atropos.CallQualityFeedback;

import java.util.List;

public class RatingFeedbackDialog extends DialogFragment {

    private static final String RATING = "RATING";
    /**
     * Indexed in the same order as checkBoxes, so box i maps to entry i and the last code goes
     * with the last box.
     */
    private static final String[] USER_FEEDBACK_CODES = new String[]{"1", "2", "3", "0"};
    EditText problemDescriptionEditText;

    private int rating;

    private boolean submitted;

    List<AppCompatCheckBox> checkBoxes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must hold an Integer under RATING; a missing value fails on unboxing.
        rating = (Integer) getArguments().get(RATING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs on the fourth box's checked change: when checked, it shows and focuses the description
     * and asks for the keyboard; when unchecked, it hides both again.
     */
    public void othersCheckBox(final boolean isVisible) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (isVisible) {
            problemDescriptionEditText.setVisibility(View.VISIBLE);
            problemDescriptionEditText.requestFocus();

            imm.showSoftInput(problemDescriptionEditText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            problemDescriptionEditText.setVisibility(View.GONE);
            problemDescriptionEditText.clearFocus();

            imm.hideSoftInputFromWindow(problemDescriptionEditText.getWindowToken(), 0);
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.call_feedback_view_title, null);
        View contentView = inflater.inflate(R.layout.call_feedback_view, null);

        // Binding happens against the content view before the dialog is built, so checkBoxes and
        // the description field are ready when submit is pressed.
        ButterKnife.inject(this, contentView);

        return new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setCustomTitle(titleView)
                .setView(contentView)
                .setPositiveButton(R.string.submit, (dialog, id) -> onSubmitClicked(dialog, id))
                .create();
    }

    final void onSubmitClicked(DialogInterface dialog, int id) {
        // Throws ClassCastException if the host activity does not implement RatingDialogListener.
        RatingDialogListener listener = (RatingDialogListener) getActivity();
        listener.onFeedbackSubmitted(buildFeedback());
        // Set before dismiss so that onDismiss sees it and skips the cancel callback.
        submitted = true;
        dialog.dismiss();
    }

    public CallQualityFeedback buildFeedback() {
        final CallQualityFeedback feedback = new CallQualityFeedback(rating);
        // Index of the last box: with four boxes count is 3, so the loop covers boxes 0 to 2 only.
        int count = checkBoxes.size() - 1;

        for (int i = 0; i < count; i++) {
            if (checkBoxes.get(i).isChecked()) {
                feedback.addRemark(USER_FEEDBACK_CODES[i]);
            }
        }

        // The last check box stands for "other": its free-text description replaces the code when given
        AppCompatCheckBox checkBox = checkBoxes.get(count);

        String problemDescription = problemDescriptionEditText.getText().toString();

        // Example: with boxes 0 and 3 ticked and an empty description, the remarks are "1" then
        // "0"; with the text "echo" they are "1" then "echo".
        if (checkBox.isChecked()) {
            if (!TextUtils.isEmpty(problemDescription)) {
                feedback.addRemark(problemDescription);
            } else {
                feedback.addRemark(USER_FEEDBACK_CODES[count]);
            }
        }

        return feedback;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A submitted dialog was already reported, so only other dismissals, such as back or an
        // outside touch, reach the cancel callback.
        if (submitted) {
            return;
        }
        RatingDialogListener listener = (RatingDialogListener) getActivity();
        listener.onFeedbackCancelled();
    }

    public interface RatingDialogListener {
        void onFeedbackSubmitted(CallQualityFeedback feedback);

        void onFeedbackCancelled();
    }

}
