/*
 * Binds RoamingInterstitialActivity's got_it_button so a click calls its dismissInterstitial
 * method; reset unbinds nothing.
 */
package co.prisalor.app.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class RoamingInterstitialActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RoamingInterstitialActivity target, Object source) {
    View view;
    // findRequiredView fails if the layout lacks got_it_button; the debouncing listener ignores
    // rapid repeat clicks.
    view = finder.findRequiredView(source, R.id.got_it_button, "method 'exitToMainActivity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clickedView
        ) {
          target.dismissInterstitial();
        }
      });
  }

  public static void reset(RoamingInterstitialActivity target) {
  }
}
