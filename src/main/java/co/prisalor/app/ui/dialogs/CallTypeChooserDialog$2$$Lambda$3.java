/*
 * Click listener that holds the registration callback and forwards each click to its
 * onInviteClicked. It is installed when the status fetch fails, so a tap opens the invite screen.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$2$$Lambda$3 implements View.OnClickListener {
  private final CallTypeChooserDialog$2 arg$1;

  private CallTypeChooserDialog$2$$Lambda$3(CallTypeChooserDialog$2 callback) {
    this.arg$1 = callback;
  }

  public static View.OnClickListener create(CallTypeChooserDialog$2 callback) {
    return new CallTypeChooserDialog$2$$Lambda$3(callback);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.onInviteClicked(view);
  }
}
