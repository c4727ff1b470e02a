/*
 * Builds a four-row, three-column phone keypad as a table of DialPadButton rows and forwards each
 * digit a button reports to one registered DialListener. Setup inflates the base layout and then
 * appends the rows top to bottom, so the order of the four row calls fixes the on-screen order.
 * Every button shares a single inner listener that relays to whatever DialListener is set at the
 * moment of the press, so the listener may be set or replaced after construction.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;
import android.widget.TableRow;

import co.prisalor.R;

public class DialPad extends TableLayout {

    public interface DialListener {
        public void onDigitDialed(String digit);
    }

    /**
     * Null until setDialListener is called; digits pressed before that are dropped by
     * notifyDigitDialed.
     */
    private DialPad.DialListener listener;

    public void setDialListener(DialPad.DialListener listener) {
        this.listener = listener;
    }

    public DialPad(Context context) {
        super(context);

        setupViews(context);
    }

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupViews(context);
    }

    private void setupViews(final Context context) {
        inflate(context, R.layout.dialpad_view, this);

        DialPadButton.Listener buttonClickListener = getDialPadButtonListener();

        addFirstRow(context, buttonClickListener);
        addSecondRow(context, buttonClickListener);
        addThirdRow(context, buttonClickListener);
        addFourthRow(context, buttonClickListener);
    }

    /**
     * Created once per pad and given to all twelve buttons; it reads the listener field at press
     * time instead of capturing a listener when the rows are built.
     */
    private DialPadButton.Listener getDialPadButtonListener() {
        return new DialPadButton.Listener() {
            @Override
            public void onDigitSelected(String digit) {
                notifyDigitDialed(digit);
            }
        };
    }

    private void notifyDigitDialed(String digit) {
        if (listener != null)
            listener.onDigitDialed(digit);
    }

    private void addFirstRow(Context context, DialPadButton.Listener buttonClickListener) {
        String[] mainTexts = new String[]{"1", "2", "3"};
        // The first sub-label is a single space rather than empty, so the '1' key keeps its dash
        // container visible, unlike '*' and '#', whose sub-labels are empty.
        String[] subText = new String[]{" ", "ABC", "DEF"};
        boolean[] longClickable = new boolean[]{false, false, false};

        addButtonRow(context, mainTexts, subText, longClickable, buttonClickListener);
    }

    private void addSecondRow(Context context, DialPadButton.Listener buttonClickListener) {
        String[] mainTexts = new String[]{"4", "5", "6"};
        String[] subText = new String[]{"GHI", "JKL", "MNO"};
        boolean[] longClickable = new boolean[]{false, false, false};
        addButtonRow(context, mainTexts, subText, longClickable, buttonClickListener);
    }

    private void addThirdRow(Context context, DialPadButton.Listener buttonClickListener) {
        String[] mainTexts = new String[]{"7", "8", "9"};
        String[] subText = new String[]{"PQRS", "TUV", "WXYZ"};
        boolean[] longClickable = new boolean[]{false, false, false};
        addButtonRow(context, mainTexts, subText, longClickable, buttonClickListener);
    }

    private void addFourthRow(Context context, DialPadButton.Listener buttonClickListener) {
        String[] mainTexts = new String[]{"*", "0", "#"};
        String[] subText = new String[]{"", "+", ""};
        // Only '0' is long-clickable; a long press on it reports its sub-label "+" instead of "0".
        boolean[] longClickable = new boolean[]{false, true, false};
        addButtonRow(context, mainTexts, subText, longClickable, buttonClickListener);
    }

    /**
     * subText and longClickable are read by the same index as mainTexts, so each must be at least
     * as long as mainTexts. The row is inflated without a parent and added to the table before its
     * buttons are filled in.
     */
    private void addButtonRow(Context context, String[] mainTexts, String[] subText, boolean[] longClickable, DialPadButton.Listener buttonClickListener) {
        TableRow tableRow = (TableRow) inflate(context, R.layout.dialpad_row, null);
        addView(tableRow);

        int i = 0;
        for (String mainText : mainTexts) {
            DialPadButton dialPadButton = new DialPadButton(context, mainText, subText[i], longClickable[i]);
            dialPadButton.setButtonClickListener(buttonClickListener);
            tableRow.addView(dialPadButton);
            i += 1;
        }
    }
}
