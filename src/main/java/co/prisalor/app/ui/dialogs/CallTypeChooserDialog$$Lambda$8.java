/*
 * Click listener that holds one CallTypeChooserDialog and forwards each click to its
 * onP2pCallClicked. It is used for the peer-to-peer section when the device has no Wi-Fi, 4G or 3G
 * connection.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$$Lambda$8 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$$Lambda$8(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$$Lambda$8(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.onP2pCallClicked(view);
  }
}
