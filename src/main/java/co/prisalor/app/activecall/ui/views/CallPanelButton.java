/*
 * Builds one equally weighted cell of a call control row: a thin selector strip stacked above an
 * icon, with the button's selected state passed down to both. The button starts disabled,
 * unselected and not clickable, and setIconClickListener makes it respond. It fires its listener
 * from onInterceptTouchEvent and hands over the icon view, not itself.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import co.prisalor.R;

public class CallPanelButton extends LinearLayout {
    private ImageView imageView;
    private OnClickListener onClickListener;

    public CallPanelButton(Context context, int drawable) {
        super(context);
        setUp(context, drawable);
    }

    /**
     * A strip 12 pixels tall whose background selector shows the selected state above the icon.
     */
    private View selectorView;

    private void setUp(Context context, int drawable) {
        // Zero width with weight 1 makes sibling buttons in a horizontal row share the width
        // equally.
        setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        setBackgroundResource(R.drawable.dialer_button_background);
        setSoundEffectsEnabled(true);
        imageView = createIconView(context, drawable);

        selectorView = createSelectorView(context);

        setOrientation(VERTICAL);

        addView(selectorView);
        addView(imageView);

        setClickable(false);

        // The overridden setSelected touches both child views, so this call must come after they
        // are created.
        setSelected(false);
        setEnabled(false);
    }

    private View createSelectorView(Context context) {
        View selectorView = new View(context);

        selectorView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 12));

        selectorView.setBackgroundResource(R.drawable.call_panel_button_icon_color_selector);
        return selectorView;
    }

    private ImageView createIconView(Context context, int drawable) {
        ImageView imageView = new ImageView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
        params.gravity = Gravity.CENTER;
        params.weight = 1;

        imageView.setLayoutParams(params);

        imageView.setImageResource(drawable);

        imageView.setEnabled(false);

        return imageView;
    }

    /**
     * Runs the listener as the touch reaches the intercept step rather than on release, and
     * returns false so the touch is not taken from the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A button set not clickable, as disableAudioControls does, ignores touches.
        if (onClickListener == null || !isClickable()) {
            return false;
        }
        onClickListener.onClick(imageView);
        return false;
    }

    /**
     * Makes the icon and the button respond to touches but leaves the button's own enabled flag to
     * the caller.
     */
    public void setIconClickListener(OnClickListener clickListener) {
        this.onClickListener = clickListener;
        imageView.setEnabled(true);
        this.setClickable(true);
    }


    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        imageView.setSelected(selected);
        selectorView.setSelected(selected);
    }
}
