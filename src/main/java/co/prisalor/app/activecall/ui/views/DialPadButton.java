/*
 * One keypad key showing a main label and a sub-label, which turns raw touches into digit reports
 * through a gesture detector. onTouchEvent feeds every event to the detector before the normal
 * view handling. Taps, flings and long presses on keys without long-click report the main label,
 * while a long press on a long-click key reports the sub-label. Reports go to a single Listener
 * that is set after construction.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisalor.R;

public class DialPadButton extends LinearLayout {

    private final String mainText;
    private final String subText;
    private boolean isLongClickEnabled;
    private Listener onClickListener;
    private GestureDetectorCompat gestureDetectorCompat;

    public DialPadButton(Context context, String mainText, String subText, boolean isLongClickEnabled) {
        super(context);
        // The detector is created before the layout is inflated; its callbacks read mainText and
        // subText only later, when touch events arrive.
        gestureDetectorCompat = new GestureDetectorCompat(context, getGestureListener());

        inflate(context, R.layout.dial_pad_button, this);

        this.mainText = mainText;
        this.subText = subText;
        this.isLongClickEnabled = isLongClickEnabled;

        setLongClickable(isLongClickEnabled);
        setClickable(true);

        ((TextView) findViewById(R.id.main_text)).setText(mainText);
        ((TextView) findViewById(R.id.sub_text)).setText(subText);

        // An empty sub-label hides the dash container; any other value, including a single space,
        // leaves it shown.
        setVisibleDash(!subText.equals(""));
    }

    public interface Listener {
        void onDigitSelected(String digit);
    }

    public void setButtonClickListener(Listener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private GestureDetector.OnGestureListener getGestureListener() {
        return new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onMainTextPressed();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // With no listener set, nothing is reported on either branch, because
                // onMainTextPressed also checks for null.
                if(onClickListener != null && isLongClickEnabled){
                    onClickListener.onDigitSelected(subText);
                } else {
                    onMainTextPressed();
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as a press of the main label, so a quick swipe across the key
                // still dials it.
                onMainTextPressed();
                return true;
            }
        };
    }

    private void onMainTextPressed() {
        if(onClickListener != null){
            onClickListener.onDigitSelected(mainText);
        }
    }

    /**
     * This only ever hides the dash; passing true leaves the current visibility unchanged.
     */
    public void setVisibleDash(boolean isVisible){
        if(!isVisible){
            findViewById(R.id.dialer_digit_dash_container).setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetectorCompat.onTouchEvent(event);
        return super.onTouchEvent(event);
    }
}
