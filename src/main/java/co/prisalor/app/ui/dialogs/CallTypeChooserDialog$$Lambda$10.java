/*
 * Shared, stateless listener for the OK button of the user-offline alert. Each click calls
 * CallTypeChooserDialog.cancelDialog, which cancels that alert, so getInstance can always return
 * one static instance.
 */
package co.prisalor.app.ui.dialogs;

import android.content.DialogInterface;

final class CallTypeChooserDialog$$Lambda$10 implements DialogInterface.OnClickListener {
  private static final CallTypeChooserDialog$$Lambda$10 instance = new CallTypeChooserDialog$$Lambda$10();

  private CallTypeChooserDialog$$Lambda$10() {}

  public static DialogInterface.OnClickListener getInstance() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    CallTypeChooserDialog.cancelDialog(dialog, which);
  }
}
