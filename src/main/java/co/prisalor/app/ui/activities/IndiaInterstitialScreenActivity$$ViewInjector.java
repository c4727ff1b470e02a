/*
 * Finds the get_calling_button view in the source and routes its clicks, through ButterKnife's
 * debouncing listener, to exitToMainActivity on the activity. No fields are injected, so reset
 * leaves the target unchanged.
 */
package co.prisalor.app.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class IndiaInterstitialScreenActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final IndiaInterstitialScreenActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.get_calling_button, "method 'exitToMainActivity'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.exitToMainActivity();
      }
    });
  }

  public static void reset(IndiaInterstitialScreenActivity target) {
  }
}
