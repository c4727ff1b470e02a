/*
 * Binds the phone number ListView of an ActiveNumberPickerDialog by id, failing if the layout
 * lacks it, and nulls that field in reset.
 */
package co.prisalor.app.ui.dialogs;

import android.widget.ListView;

import butterknife.ButterKnife;

import co.prisalor.R;

public class ActiveNumberPickerDialog$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ActiveNumberPickerDialog target, Object source) {
        target.phoneNumberListView = (ListView) finder.findRequiredView(source, R.id.phone_number_list, "field 'phoneNumberListView'");
      }

  public static void reset(ActiveNumberPickerDialog target) {
        target.phoneNumberListView = null;
      }
}
