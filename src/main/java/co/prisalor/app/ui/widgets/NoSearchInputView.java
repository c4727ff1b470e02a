/*
 * Placeholder view with no behaviour of its own: each constructor inflates search_no_input_view
 * into this LinearLayout, so its children come from that layout whether it is created in code or
 * from XML.
 */
package co.prisalor.app.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import co.prisalor.R;

public class NoSearchInputView extends LinearLayout {
    public NoSearchInputView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public NoSearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public NoSearchInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }


    private void inflateLayout(Context context) {
        inflate(context, R.layout.search_no_input_view, this);
    }
}
