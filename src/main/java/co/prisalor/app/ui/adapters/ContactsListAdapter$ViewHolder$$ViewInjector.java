/*
 * Binds a contact row's ten child views to the holder's fields. It fetches each child by id and
 * casts it to the field's type, and reset nulls all of them. The info button and the time item are
 * kept as plain views; the adapter casts the time item itself where it needs a more specific type.
 */
package co.prisalor.app.ui.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.EffectivePriceView;
import co.prisalor.app.conman.OriginalPriceView;

public class ContactsListAdapter$ViewHolder$$ViewInjector {
  /**
   * Each lookup is required, so the row layout must contain all ten ids. A child whose class does
   * not match its field's type fails at the cast.
   */
  public static void inject(ButterKnife.Finder finder, final ContactsListAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_name, "field 'contactName'");
    target.contactName = (TextView) view;
    view = finder.findRequiredView(source, R.id.contact_number, "field 'contactNumber'");
    target.contactNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.phone_type, "field 'phoneType'");
    target.phoneType = (ImageView) view;
    view = finder.findRequiredView(source, R.id.contact_avatar, "field 'contactAvatar'");
    target.contactAvatar = (ImageView) view;
    view = finder.findRequiredView(source, R.id.cost, "field 'costView'");
    target.costView = (EffectivePriceView) view;
    view = finder.findRequiredView(source, R.id.originalCost, "field 'originalCostView'");
    target.originalCostView = (OriginalPriceView) view;
    view = finder.findRequiredView(source, R.id.flag, "field 'flagView'");
    target.flagView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.info_button, "field 'infoIcon'");
    target.infoIcon = view;
    view = finder.findRequiredView(source, R.id.contactTime, "field 'contactTime'");
    target.contactTime = view;
    view = finder.findRequiredView(source, R.id.viewSwitcher, "field 'viewSwitcher'");
    target.viewSwitcher = (ViewSwitcher) view;
  }

  /**
   * Nulls every bound field so the holder keeps no references to the row's views.
   */
  public static void reset(ContactsListAdapter.ViewHolder target) {
    target.contactName = null;
    target.contactNumber = null;
    target.phoneType = null;
    target.contactAvatar = null;
    target.costView = null;
    target.originalCostView = null;
    target.flagView = null;
    target.infoIcon = null;
    target.contactTime = null;
    target.viewSwitcher = null;
  }
}
