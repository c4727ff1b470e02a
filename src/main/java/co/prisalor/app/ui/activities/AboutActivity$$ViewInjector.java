/*
 * Binds AboutActivity's three text views from the given source and attaches debounced click
 * listeners to the terms and website views, while reset nulls the bound fields again.
 * findRequiredView fails if an id is missing from the layout, and the quoted string only names the
 * target in that failure.
 */
package co.prisalor.app.ui.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class AboutActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.activities.AboutActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, co.prisalor.R.id.about_version, "field 'versionTextView'");
    target.versionTextView = (TextView) view;

    view = finder.findRequiredView(source, co.prisalor.R.id.terms, "field 'termsLinkView' and method 'handleTermsClick'");
    target.termsLinkView = (TextView) view;
    // The listener captures target, so taps call openTermsLink on this same activity instance.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openTermsLink();
      }
    });

    view = finder.findRequiredView(source, co.prisalor.R.id.website, "field 'websiteLinkView' and method 'handleWebsiteClick'");
    target.websiteLinkView = (TextView) view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openWebsiteLink();
      }
    });
  }

  /**
   * This only clears the fields, and the click listeners stay attached to the views.
   */
  public static void reset(co.prisalor.app.ui.activities.AboutActivity target) {
    target.versionTextView = null;
    target.termsLinkView = null;
    target.websiteLinkView = null;
  }
}
