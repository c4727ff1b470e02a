/*
 * Click listener that holds one CallTypeChooserDialog and forwards each click, with the clicked
 * view, to its onWifiCallSectionClicked. onCreateView attaches it to the Wi-Fi call section.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$$Lambda$2 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$$Lambda$2(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$$Lambda$2(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.onWifiCallSectionClicked(view);
  }
}
