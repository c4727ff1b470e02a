/*
 * Fills the incoming-call screen's five view fields by looking up their ids in the source, and
 * reset sets all five back to null.
 */
package co.prisalor.app.activecall.ui;

import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.activecall.ui.views.CallSliderView;
import co.prisalor.app.ui.widgets.AvatarImageView;

public class IncomingCallActivity$$ViewInjector {
    /**
     * Each lookup is required, and the quoted field name only describes a missing view;
     * callButtonBoundary is read from the callButtonBoundarySlider id.
     */
    public static void inject(ButterKnife.Finder finder, IncomingCallActivity target, Object source) {
        target.userName = (TextView) finder.findRequiredView(source, R.id.userName, "field 'userName'");
        target.callStatus = (TextView) finder.findRequiredView(source, R.id.callStatus, "field 'callStatus'");
        target.callType = (TextView) finder.findRequiredView(source, R.id.callType, "field 'callType'");
        target.userImage = (AvatarImageView) finder.findRequiredView(source, R.id.userImage, "field 'userImage'");
        target.callButtonBoundary = (CallSliderView) finder.findRequiredView(source, R.id.callButtonBoundarySlider, "field 'callButtonBoundary'");
    }

    public static void reset(IncomingCallActivity target) {
        target.userName = null;
        target.callStatus = null;
        target.callType = null;
        target.userImage = null;
        target.callButtonBoundary = null;
    }
}
