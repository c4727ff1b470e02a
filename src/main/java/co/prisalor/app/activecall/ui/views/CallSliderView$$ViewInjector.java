/*
 * inject looks up each view by its id in the source through the finder, casts it and stores it in
 * the matching field of the target; reset sets the same six fields back to null. Both methods
 * cover the same fields, so a field added to one must be added to the other.
 */
package co.prisalor.app.activecall.ui.views;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import co.prisalor.R;

/**
 * Binds CallSliderView's view fields to the ids of call_slider_layout.
 */
public class CallSliderView$$ViewInjector {
    /**
     * Each field name string is what the finder reports if that id is not found in the source. A
     * view of another type fails at the cast.
     */
    public static void inject(ButterKnife.Finder finder, CallSliderView target, Object source) {
        target.callButton = (ImageButton) finder.findRequiredView(source, R.id.callButton, "field 'callButton'");
        target.receiveCallImage = (ImageView) finder.findRequiredView(source, R.id.receiveCall, "field 'receiveCallImage'");
        target.hangUpImage = (ImageView) finder.findRequiredView(source, R.id.hangUp, "field 'hangUpImage'");
        target.shadowImage = (ImageView) finder.findRequiredView(source, R.id.shadowImage, "field 'shadowImage'");
        target.callButtonBoundary = (RelativeLayout) finder.findRequiredView(source, R.id.callButtonBoundary, "field 'callButtonBoundary'");
        // Several ids differ from their field names, as callButtonAnimation goes into
        // callingAnimation.
        target.callingAnimation = (ImageView) finder.findRequiredView(source, R.id.callButtonAnimation, "field 'callingAnimation'");
    }

    public static void reset(CallSliderView target) {
        target.callButton = null;
        target.receiveCallImage = null;
        target.hangUpImage = null;
        target.shadowImage = null;
        target.callButtonBoundary = null;
        target.callingAnimation = null;
    }
}
