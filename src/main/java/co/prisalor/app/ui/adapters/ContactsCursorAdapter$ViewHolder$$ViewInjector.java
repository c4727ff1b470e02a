/*
 * Copies eight child views of a contact row into the matching ViewHolder fields by resource id,
 * and clears them again. inject casts each found view to its field's type, and findRequiredView
 * fails with the given field description when an id is missing from the source, so the row layout
 * must contain all eight ids. reset nulls every field so the holder lets go of its views.
 */
package co.prisalor.app.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.PriceView;
import co.prisalor.app.ui.widgets.AvatarImageView;

public class ContactsCursorAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.adapters.ContactsCursorAdapter.ViewHolder target, Object source) {
    target.contactName = (TextView) finder.findRequiredView(source, R.id.contact_name, "field 'contactName'");
    target.contactNumber = (TextView) finder.findRequiredView(source, R.id.contact_number, "field 'contactNumber'");
    target.phoneType = (ImageView) finder.findRequiredView(source, R.id.phone_type, "field 'phoneType'");
    target.contactAvatar = (AvatarImageView) finder.findRequiredView(source, R.id.contact_avatar, "field 'contactAvatar'");
    target.flagView = (ImageView) finder.findRequiredView(source, R.id.flag, "field 'flagView'");
    // contactTime is stored uncast as a plain View; ContactsCursorAdapter casts it to
    // ContactTimeItem when it sets a flag and time zone.
    target.contactTime = finder.findRequiredView(source, R.id.contactTime, "field 'contactTime'");
    target.viewSwitcher = (ViewSwitcher) finder.findRequiredView(source, R.id.viewSwitcher, "field 'viewSwitcher'");
    target.callCostView = (PriceView) finder.findRequiredView(source, R.id.call_cost_view, "field 'callCostView'");
  }

  public static void reset(co.prisalor.app.ui.adapters.ContactsCursorAdapter.ViewHolder target) {
    target.contactName = null;
    target.contactNumber = null;
    target.phoneType = null;
    target.contactAvatar = null;
    target.flagView = null;
    target.contactTime = null;
    target.viewSwitcher = null;
    target.callCostView = null;
  }
}
