/*
 * Click listener that holds one CallTypeChooserDialog and forwards each click to its
 * showFetchingStatusDialog. It is used for the peer-to-peer section while the contact's
 * registration status is still being fetched.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$$Lambda$9 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$$Lambda$9(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$$Lambda$9(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.showFetchingStatusDialog(view);
  }
}
