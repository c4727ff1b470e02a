/*
 * A text label that shows one of four network quality levels, each tied to its own string and text
 * colour resource. Every constructor starts it at NORMAL, and setQuality replaces the text and the
 * colour together.
 */
package co.prisalor.app.activecall.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import co.prisalor.R;

public class NetworkQualityIndicator extends TextView {

    public enum Quality {
        EXCELLENT(R.string.excellent_network, R.color.excellent),
        NORMAL(R.string.normal_network, R.color.normal),
        FAIR(R.string.fair_network, R.color.fair),
        POOR(R.string.poor_network, R.color.poor);

        /**
         * These are resource IDs, resolved against the view's resources only when setQuality runs.
         */
        private int text;
        private int color;

        Quality(int text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    public NetworkQualityIndicator(Context context) {
        super(context);

        setQuality(Quality.NORMAL);
    }

    public NetworkQualityIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        setQuality(Quality.NORMAL);
    }

    public NetworkQualityIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setQuality(Quality.NORMAL);
    }

    public void setQuality(Quality quality) {
        setTextColor(getResources().getColor(quality.color));
        setText(getResources().getString(quality.text));
    }
}
