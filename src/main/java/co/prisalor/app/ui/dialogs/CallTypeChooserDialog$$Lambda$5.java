/*
 * Click listener that holds one CallTypeChooserDialog and forwards each click to its
 * openOtherScreen. onCreateView attaches it to the roaming mode indicator, which opens another
 * screen.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$$Lambda$5 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$$Lambda$5(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$$Lambda$5(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.openOtherScreen(view);
  }
}
