/*
 * A horizontal row holding a number entry field and a backspace image, set up so that text is
 * edited by code and touches while the soft keyboard stays hidden. insertText places text at the
 * cursor, a click on backspace deletes one character or the selected range, and a long press on
 * backspace removes everything before the cursor. Every text change hides the cursor and passes
 * the trimmed text to one optional Listener. Touching the field shows the cursor and hides the
 * keyboard, and a long press on the field makes its text selectable.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.prisalor.R;

public class EditBox extends LinearLayout {

    public interface Listener {
        void onTextChanged(String text);
    }

    private EditText inputView;

    private Listener listener = null;

    public EditBox(Context context) {
        super(context);

        initViews(context);
    }

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public EditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void insertText(String textToInsert) {
        // Text is inserted at the selection start, so any selected range is kept, not replaced.
        // With "123" and the cursor at 1, inserting "9" gives "1923" and moves the cursor to 2.
        int currentPosition = inputView.getSelectionStart();

        String phoneNumberAndBeep = inputView.getText().toString();
        CharSequence beforeCursor = phoneNumberAndBeep.substring(0, currentPosition);
        CharSequence afterCursor = phoneNumberAndBeep.substring(currentPosition, phoneNumberAndBeep.length());
        String newPhoneNumberAndBeep = beforeCursor + textToInsert + afterCursor;

        // setText triggers the text watcher, so the listener is notified before the cursor is
        // moved.
        inputView.setText(newPhoneNumberAndBeep);
        inputView.setSelection(currentPosition + textToInsert.length());
    }

    /*
     * Initialised the inner views of the editbox control
     */
    private void initViews(Context context) {

        setOrientation(LinearLayout.HORIZONTAL);

        inputView = (EditText) inflate(context, R.layout.dialer_phone_number_edit_text, null);
        // A width of zero with weight 1 makes the field take all the width the backspace image
        // leaves free.
        LinearLayout.LayoutParams layoutParamsLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsLp.gravity = Gravity.CENTER;
        layoutParamsLp.weight = 1;
        inputView.setLayoutParams(layoutParamsLp);
        inputView.setOnTouchListener(createTouchListener(inputView, context));
        inputView.setOnLongClickListener(getOnLongClickListenerForInputView());
        inputView.addTextChangedListener(createTextWatcher(inputView));

        addView(inputView);

        ImageView backspace = (ImageView) inflate(context, R.layout.dialer_edit_box_backspace, null);
        backspace.setOnClickListener(createBackspaceListener(inputView));
        backspace.setOnLongClickListener(createCursorLongClickListener(inputView));
        addView(backspace);
    }

    private View.OnLongClickListener getOnLongClickListenerForInputView() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return enableSelection(v);
            }
        };

    }

    private static boolean enableSelection(View v) {
        EditText editText = (EditText) v;
        editText.setCursorVisible(true);
        editText.setTextIsSelectable(true);

        // Returning false leaves the long click unconsumed, so the field's own long-press handling
        // still runs after selection is enabled.
        return false;
    }

    /*
     * Hides the keyboard on touch in the text box
     */
    public View.OnTouchListener createTouchListener(final EditText inputView, final Context context) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onInputTouched(inputView, context, v, event);
            }
        };
    }

    static boolean onInputTouched(EditText inputView, Context context, View v, MotionEvent event) {
        inputView.setCursorVisible(true);
        // The event is passed to the field by hand because returning true below consumes it; this
        // keeps cursor placement working while the keyboard is hidden.
        v.onTouchEvent(event);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }

    private TextWatcher createTextWatcher(final EditText inputView) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The cursor is hidden on every change and stays hidden until the field is touched
                // or long-pressed again.
                inputView.setCursorVisible(false);
                // The listener gets trimmed text, so leading and trailing spaces never reach it,
                // although the field itself keeps them.
                String updatedPhoneNumber = s.toString().trim();

                if (listener != null) {
                    listener.onTextChanged(updatedPhoneNumber);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private View.OnLongClickListener createCursorLongClickListener(final EditText inputView) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return clearBeforeCursor(inputView, v);
            }
        };
    }

    static boolean clearBeforeCursor(EditText inputView, View v) {
        String allText = inputView.getText().toString();
        // Only the text from the cursor onward is kept. With "12345" and the cursor at 2, the
        // field becomes "345" with the cursor at 0.
        String afterCursorText = allText.substring(inputView.getSelectionStart());
        inputView.setText(afterCursorText);
        inputView.setSelection(0);
        return true;
    }

    private View.OnClickListener createBackspaceListener(final EditText inputView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCharacter(inputView, v);
            }
        };
    }

    static void deleteCharacter(EditText inputView, View v) {
        String oldText = inputView.getText().toString();
        int l = oldText.length();
        String newText;
        // Empty text leaves both the field and the cursor untouched.
        if (l > 0) {
            int start = inputView.getSelectionStart();
            int end = inputView.getSelectionEnd();

            // A selected range is cut out and the cursor stays at its start, limited to the new
            // length. With "12345" and positions 1 to 3 selected, the result is "145" with the
            // cursor at 1.
            if (end > start) {

                if (start > 0) {
                    newText = oldText.substring(0, start) + oldText.substring(end);
                } else {
                    newText = oldText.substring(end);
                }

                start = start >= newText.length() ? newText.length() : start;
            } else {

                // Without a selection, the character before the cursor is removed; with "123" and
                // the cursor at 2, the result is "13" with the cursor at 1. When the cursor is at
                // 0, the first character is removed instead.
                if (end == l) {
                    newText = oldText.substring(0, l - 1);
                } else if (end > 0) {
                    newText = oldText.substring(0, end - 1) + oldText.substring(end);
                } else if (l > 1) {
                    newText = oldText.substring(1);
                } else {
                    newText = "";
                }

                start = start - 1 < newText.length() ? start - 1 : newText.length();
            }

            // Sets the cursor to 0 when the deletion happened at the very start, where start - 1
            // is -1.
            start = start < 0 ? 0 : start;

            inputView.setText(newText);
            inputView.setSelection(start);
        }
    }
}
