/*
 * Binds each field of a CallLogAdapter.ViewHolder to its view in a call log row, and clears those
 * fields again. inject looks up each view by its resource id through the finder, casts it to the
 * field's type and assigns it. The text passed with each lookup names the field in the error
 * raised when a required view is absent. reset sets the same ten fields back to null so the holder
 * no longer refers to the row's views.
 */
package co.prisalor.app.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.PriceView;
import co.prisalor.app.ui.widgets.AvatarImageView;

public class CallLogAdapter$ViewHolder$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final CallLogAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_name, "field 'contactName'");
    target.contactName = (TextView)view;
    view = finder.findRequiredView(source, R.id.missed_call_count, "field 'missedCallCount'");
    target.missedCallCount = (TextView)view;
    view = finder.findRequiredView(source, R.id.contact_avatar, "field 'contactAvatar'");
    target.contactAvatar = (AvatarImageView)view;
    view = finder.findRequiredView(source, R.id.flag, "field 'flagView'");
    target.flagView = (ImageView)view;
    view = finder.findRequiredView(source, R.id.time, "field 'time'");
    target.time = (TextView)view;
    view = finder.findRequiredView(source, R.id.info_button, "field 'infoIcon'");
    // infoIcon and contactTime are plain View fields, so they take no cast here; CallLogAdapter
    // casts contactTime to ContactTimeItem itself.
    target.infoIcon = view;
    view = finder.findRequiredView(source, R.id.contactTime, "field 'contactTime'");
    target.contactTime = view;
    view = finder.findRequiredView(source, R.id.call_flow, "field 'callFlowImage'");
    target.callFlowImage = (ImageView)view;
    view = finder.findRequiredView(source, R.id.viewSwitcher, "field 'viewSwitcher'");
    target.viewSwitcher = (ViewSwitcher)view;
    view = finder.findRequiredView(source, R.id.call_cost_view, "field 'callCostView'");
    target.callCostView = (PriceView)view;
  }

  public static void reset(CallLogAdapter.ViewHolder target) {
    target.contactName = null;
    target.missedCallCount = null;
    target.contactAvatar = null;
    target.flagView = null;
    target.time = null;
    target.infoIcon = null;
    target.contactTime = null;
    target.callFlowImage = null;
    target.viewSwitcher = null;
    target.callCostView = null;
  }
}
