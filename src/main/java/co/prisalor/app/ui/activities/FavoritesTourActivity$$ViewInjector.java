/*
 * Wires the tour button to FavoritesTourActivity.onButtonClicked through ButterKnife's debouncing
 * click listener. No fields are bound, so reset has nothing to clear.
 */
package co.prisalor.app.ui.activities;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import co.prisalor.R;

public class FavoritesTourActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final FavoritesTourActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tour_favorites_button, "method 'onButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onButtonClicked();
      }
    });
  }

  public static void reset(FavoritesTourActivity target) {
  }
}
