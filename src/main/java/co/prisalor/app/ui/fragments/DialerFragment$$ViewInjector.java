/*
 * Binds DialerFragment's views and wires their listeners. inject looks up each view in source
 * through the Finder and stores six of them in the fragment's package-private fields. It attaches
 * listeners that pass text changes, clicks, long clicks and touches to fragment methods. Number
 * edits come back as updateCallState calls, the call button runs dialNumber, the backspace edits
 * the number, and the twelve dial-pad keys insert characters and drive the DTMF tone. reset clears
 * only the six stored references; the listeners stay attached to the views themselves.
 */
package co.prisalor.app.ui.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;
import co.prisalor.app.conman.PriceView;

/**
 * Static helper with no state; the fragment is reached only through the target passed to inject.
 */
public class DialerFragment$$ViewInjector {
    /**
     * target is final because every anonymous listener below captures it and calls back into it
     * long after inject returns. findRequiredView fails, using the quoted text as its description,
     * when an id is absent from source, so the layout must contain every id listed here.
     */
    public static void inject(ButterKnife.Finder finder, final DialerFragment target, Object source) {
        target.countryNameView = (TextView) finder.findRequiredView(source, R.id.country_name, "field 'countryNameView'");
        // The one local view variable is reused for each lookup that also needs listeners, so each
        // listener block applies to the view fetched just before it.
        View view = finder.findRequiredView(source, R.id.phone_number_edit_text, "field 'phoneNumberView' and method 'handlePhoneNumberChange'");
        target.phoneNumberView = (EditText) view;
        ((TextView) view).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs during the change itself, so the call button and details track the text one
                // character at a time.
                target.updateCallState();
            }

            // The other two TextWatcher callbacks are required by the interface and do nothing.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        target.phoneIconView = (ImageView) finder.findRequiredView(source, R.id.phone_icon, "field 'phoneIconView'");
        target.flagView = (ImageView) finder.findRequiredView(source, R.id.country_icon_dialer, "field 'flagView'");
        // Only the call button, backspace and dial-pad keys get click listeners; the name, icon,
        // flag and price views are bound for display only.
        view = finder.findRequiredView(source, R.id.callButton, "field 'callButton' and method 'handleCallButtonClick'");
        target.callButton = (ImageButton) view;
        // Butter Knife's debouncing listener filters rapid repeat clicks before calling doClick,
        // so a double tap does not start two calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.dialNumber();
            }
        });
        target.priceView = (PriceView) finder.findRequiredView(source, R.id.price_view, "field 'priceView'");
        // The backspace is not stored in a field; it exists only as the owner of these two
        // listeners.
        view = finder.findRequiredView(source, R.id.backspace, "method 'handleBackspaceClick' and method 'handleBackspaceLongClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.deleteCharacter();
            }
        });
        // deleteToStart returns true, which consumes the long press so the plain click that
        // deletes one character does not fire as well.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.deleteToStart();
            }
        });
        // Key 0 is the only key with a long-click listener, which lets a long press type a plus
        // sign.
        view = finder.findRequiredView(source, R.id.phone_button_0, "method 'onDialPadButtonClick', method 'onPlusButtonClick', and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // The key is cast to ViewGroup because the fragment reads the label from its first
                // child; a key whose layout is not a ViewGroup would fail here.
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // insertPlus returns true, so releasing the long press does not also insert a 0
                // through the click listener.
                return target.insertPlus();
            }
        });
        // onDialerTouch returns false, leaving the touch unconsumed so the click and long-click
        // listeners on the same view still see it.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        // Keys 1 to 9, star and hash repeat key 0's click and touch wiring without the long press.
        view = finder.findRequiredView(source, R.id.phone_button_1, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_2, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_3, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_4, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_5, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_6, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_7, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_8, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        view = finder.findRequiredView(source, R.id.phone_button_9, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        // The star and hash keys go through the same onDialPadClick path, so their label's first
        // character is inserted like a digit.
        view = finder.findRequiredView(source, R.id.phone_button_star, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
        // Last of the twelve dial-pad keys; anything added to the layout needs its own block here.
        view = finder.findRequiredView(source, R.id.phone_button_hash, "method 'onDialPadButtonClick' and method 'handleDialerButtonTouchEvent'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDialPadClick((ViewGroup) v);
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch down starts a tone chosen from this key's label and touch up or cancel
                // stops it, so the tone lasts as long as the key is held.
                return target.onDialerTouch((ViewGroup) v, event);
            }
        });
    }

    /**
     * Nulls only the six stored view fields; the watcher, click, long-click and touch listeners
     * stay on the views and still reference the fragment.
     */
    public static void reset(DialerFragment target) {
        target.countryNameView = null;
        target.phoneNumberView = null;
        target.phoneIconView = null;
        target.flagView = null;
        target.callButton = null;
        target.priceView = null;
    }
}
