/*
 * Binds PromotionsFragment's views. It looks up the footer switcher in the given source and stores
 * it in the fragment. It then attaches debounced click listeners to three buttons, which forward
 * to the fragment's invite, credit-status and FAQ methods.
 */
package co.prisalor.app.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import co.prisalor.R;

public class PromotionsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.fragments.PromotionsFragment target, Object source) {
    // findRequiredView fails if the id is absent, and the description string names the field in
    // that error.
    target.footerView = (android.widget.ViewSwitcher) finder.findRequiredView(source, R.id.offers_footer_item, "field 'footerView'");
    View view;
    view = finder.findRequiredView(source, R.id.invite_friends_button, "method 'inviteFriends'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.inviteFriends();
      }
    });
  
    view = finder.findRequiredView(source, R.id.check_credit_status_btn, "method 'openSupersonicOffersCreditStatusPage'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.openSupersonicOffersCreditStatusPage();
      }
    });
  
    view = finder.findRequiredView(source, R.id.contact_support, "method 'openFreeCreditsFaqPage'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.openFreeCreditsFaqPage();
      }
    });
  }

  /**
   * Clears only footerView; the click listeners stay attached to their views.
   */
  public static void reset(co.prisalor.app.ui.fragments.PromotionsFragment target) {
    target.footerView = null;
  }
}
