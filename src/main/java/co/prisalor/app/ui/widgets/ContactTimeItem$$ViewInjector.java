/*
 * Assigns ContactTimeItem's three view fields from the children with the matching ids, and reset
 * clears them again. inject must run after the layout containing those ids has been inflated into
 * the source. findRequiredView fails on a missing id and names the field in its message.
 */
package co.prisalor.app.ui.widgets;

import butterknife.ButterKnife;

import co.prisalor.R;

public class ContactTimeItem$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.widgets.ContactTimeItem target, Object source) {
    target.remoteTimeView = (android.widget.TextView) finder.findRequiredView(source, R.id.time_value, "field 'remoteTimeView'");
    target.meridianView = (android.widget.TextView) finder.findRequiredView(source, R.id.time_meridian, "field 'meridianView'");
    target.countryFlagView = (android.widget.ImageView) finder.findRequiredView(source, R.id.country_flag, "field 'countryFlagView'");
  }

  public static void reset(co.prisalor.app.ui.widgets.ContactTimeItem target) {
    target.remoteTimeView = null;
    target.meridianView = null;
    target.countryFlagView = null;
  }
}
