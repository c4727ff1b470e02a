/*
 * Click listener that the registration callback installs on the peer-to-peer section once the
 * contact is REGISTERED. It passes the dialog and the view to
 * CallTypeChooserDialog$2.routeP2pCall, which starts the peer-to-peer call.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$2$$Lambda$1 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$2$$Lambda$1(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$2$$Lambda$1(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    CallTypeChooserDialog$2.routeP2pCall(this.arg$1, view);
  }
}
