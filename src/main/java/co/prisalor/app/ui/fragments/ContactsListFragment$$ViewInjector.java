/*
 * Binds the two banner fields of ContactsListFragment to views that the finder locates by id in
 * the source, and clears them again in reset. findRequiredView fails when an id is absent, and its
 * message names the field involved, so a broken banner layout shows up at bind time.
 */
package co.prisalor.app.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;

// Injector for co.prisalor.app.ui.fragments.ContactsListFragment
public class ContactsListFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.fragments.ContactsListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.active_country_flag, "field 'activeCountryFlag'");
    // The cast assumes the view with this id is an ImageView; any other type throws
    // ClassCastException here.
    target.activeCountryFlag = (ImageView) view;
    view = finder.findRequiredView(source, R.id.active_number, "field 'activeNumberTextView'");
    target.activeNumberTextView = (TextView) view;
  }

  public static void reset(co.prisalor.app.ui.fragments.ContactsListFragment target) {
    target.activeCountryFlag = null;
    target.activeNumberTextView = null;
  }
}
