/*
 * Binds the views of OthersFragment's layout to the fragment's fields and wires click listeners to
 * its open methods, looking each view up by id in the given source through the ButterKnife finder.
 * inject must run after the layout exists, and the listeners call back into the target. reset only
 * clears the field references and leaves the click listeners on the views.
 */
package co.prisalor.app.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import co.prisalor.R;

public class OthersFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final co.prisalor.app.ui.fragments.OthersFragment target, Object source) {
    View view;
    // findRequiredView fails with the quoted description if the id is absent, so every id here
    // must exist in the fragment's layout.
    view = finder.findRequiredView(source, R.id.roaming_mode_switch, "field 'roamingModeSwitch'");
    target.roamingModeSwitch = (co.prisalor.utils.ui.widget.SmartListenerAwareSwitch) view;
    view = finder.findRequiredView(source, R.id.local_calls_enabled_checkbox, "field 'localCallsEnabledCheckBox'");
    target.localCallsEnabledCheckBox = (android.support.v7.widget.SwitchCompat) view;
    view = finder.findRequiredView(source, R.id.badge, "field 'badgeTextView'");
    target.badgeTextView = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.chat, "field 'konotorChatView' and method 'handleChatClick'");
    target.konotorChatView = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so a double tap opens the chat screen
    // once.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View v
        ) {
          target.openKonotorChat();
        }
      });
    view = finder.findRequiredView(source, R.id.roaming_mode_setting, "field 'roamingModeSetting'");
    target.roamingModeSetting = (android.view.View) view;
    view = finder.findRequiredView(source, R.id.support, "method 'handleSupportClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View v
        ) {
          target.openFaq();
        }
      });
    view = finder.findRequiredView(source, R.id.about, "method 'handleAboutClick'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override
        public void doClick(
          android.view.View v
        ) {
          target.openAbout();
        }
      });
  }

  /**
   * Only the fields are cleared; the chat, support and about views keep their listeners, which
   * still hold the target.
   */
  public static void reset(co.prisalor.app.ui.fragments.OthersFragment target) {
    target.roamingModeSwitch = null;
    target.localCallsEnabledCheckBox = null;
    target.badgeTextView = null;
    target.konotorChatView = null;
    target.roamingModeSetting = null;
  }
}
