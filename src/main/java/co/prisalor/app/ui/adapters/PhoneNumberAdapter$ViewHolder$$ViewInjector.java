/*
 * Binds the three row views of a PhoneNumberAdapter.ViewHolder by resource id and unbinds them
 * again.
 */
package co.prisalor.app.ui.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;

public class PhoneNumberAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PhoneNumberAdapter.ViewHolder target, Object source) {
        // Each lookup goes through findRequiredView with a field description, so a layout lacking
        // one of these ids fails here rather than later.
        target.phoneNumber = (TextView) finder.findRequiredView(source, R.id.phone_number, "field 'phoneNumber'");
        target.country = (ImageView) finder.findRequiredView(source, R.id.phone_country, "field 'country'");
        target.options = (ImageView) finder.findRequiredView(source, R.id.options_imgview, "field 'options'");
      }

  public static void reset(PhoneNumberAdapter.ViewHolder target) {
        target.phoneNumber = null;
        target.country = null;
        target.options = null;
      }
}
