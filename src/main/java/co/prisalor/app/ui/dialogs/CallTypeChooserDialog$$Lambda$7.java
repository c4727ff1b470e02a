/*
 * Click listener that holds one CallTypeChooserDialog and forwards each click to its collapseCard.
 * onCreateView attaches it to the hide-details section, which hides the per-flow help.
 */
package co.prisalor.app.ui.dialogs;

import android.view.View;

final class CallTypeChooserDialog$$Lambda$7 implements View.OnClickListener {
  private final CallTypeChooserDialog arg$1;

  private CallTypeChooserDialog$$Lambda$7(CallTypeChooserDialog callTypeChooserDialog) {
    this.arg$1 = callTypeChooserDialog;
  }

  public static View.OnClickListener create(CallTypeChooserDialog callTypeChooserDialog) {
    return new CallTypeChooserDialog$$Lambda$7(callTypeChooserDialog);
  }

  @Override
  public void onClick(View view) {
    this.arg$1.collapseCard(view);
  }
}
