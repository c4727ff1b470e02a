/*
 * Binds the five views AccountSummaryActivity displays into its fields and attaches debounced
 * click listeners to three more views that are not kept in fields. Tapping the user details
 * section opens profile editing, the add-another text starts adding a number and the change-number
 * text starts changing the primary number, each through an activity method captured in its
 * listener. Every lookup uses findRequiredView, so the layout must contain all eight ids or
 * injection fails, and the quoted method names only label those failures.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.orhanobut.simplelistview.SimpleListView;

public class AccountSummaryActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.AccountSummaryActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, co.prisalor.R.id.user_numbers, "field 'phoneNumberListView'");
    target.phoneNumberListView = (SimpleListView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.user_name, "field 'fullUserName'");
    target.fullUserName = (TextView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.user_email, "field 'userEmail'");
    target.userEmail = (TextView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.user_primary_number, "field 'primaryNumber'");
    target.primaryNumber = (TextView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.user_primary_country, "field 'primaryCountry'");
    target.primaryCountry = (ImageView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.user_details_section, "method 'startEditProfileActivity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openEditProfile();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.add_another_text, "method 'addAnotherNumber'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addAnotherNumber();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.change_number_text, "method 'changePrimaryNumber'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.changePrimaryNumber();
      }
    });
  }

  /**
   * This leaves the three click listeners in place and nulls only the view fields.
   */
  public static void reset(co.prisalor.app.ui.activities.AccountSummaryActivity target) {
    target.phoneNumberListView = null;
    target.fullUserName = null;
    target.userEmail = null;
    target.primaryNumber = null;
    target.primaryCountry = null;
  }
}
