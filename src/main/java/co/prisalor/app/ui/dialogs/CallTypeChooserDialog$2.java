/*
 * Receives the result of the peer-to-peer registration lookup that
 * CallTypeChooserDialog.fetchP2pStatus starts. It updates the dialog's peer-to-peer section and
 * swaps that section's click listener to match the outcome. Success with REGISTERED allows a
 * direct call, success with UNAVAILABLE leads to the offline alert, and failure leads to the
 * invite screen. If the user already tapped the section while the lookup was pending, which sets
 * hasClickedP2PCallButton, the chosen action runs at once and the progress dialog is dismissed.
 * Other success statuses only reveal the cost and availability icon and keep the earlier listener.
 */
package co.prisalor.app.ui.dialogs;

import android.content.Intent;
import android.view.View;

import co.prisalor.R;
import co.prisalor.app.ui.activities.InviteFriendsWithoutCredit;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.UIUtils;
import co.dornevex.apollo.RegistrationStatus;

import com.google.common.util.concurrent.FutureCallback;

class CallTypeChooserDialog$2
  implements FutureCallback<RegistrationStatus>
{
  final CallTypeChooserDialog dialog;

  CallTypeChooserDialog$2(CallTypeChooserDialog dialog)
  {
    this.dialog = dialog;
  }
  
  @Override
  public void onSuccess(RegistrationStatus registrationStatus)
  {
    WiccaLogger.debug(CallTypeChooserDialog.LOG_TAG, "Registration status: " + registrationStatus);
    if ((this.dialog.progressDialog != null) && (this.dialog.progressDialog.isShowing())) {
      UIUtils.dismissDialog(this.dialog.progressDialog);
    }
    this.dialog.p2pGetStatus.setVisibility(View.GONE);
    this.dialog.p2pCallCost.setVisibility(View.VISIBLE);
    this.dialog.p2pAvailability.setVisibility(View.VISIBLE);
    // For any status other than REGISTERED or UNAVAILABLE, neither branch runs. The section keeps
    // showFetchingStatusDialog as its listener, so a later tap opens a progress dialog that
    // nothing dismisses.
    if (registrationStatus == RegistrationStatus.REGISTERED)
    {
      this.dialog.p2pAvailability.setImageResource(R.drawable.icon_free_green);
      this.dialog.p2pCallSection.setOnClickListener(CallTypeChooserDialog$2$$Lambda$1.create(this.dialog));
      // Completes a tap made while the status was pending, so the user does not need to tap again.
      if (this.dialog.hasClickedP2PCallButton) {
        this.dialog.onP2pCallClicked(this.dialog.p2pCallSection);
      }
    }
    else if (registrationStatus == RegistrationStatus.UNAVAILABLE)
    {
      this.dialog.p2pAvailability.setImageResource(R.drawable.icon_free);
      this.dialog.p2pCallSection.setOnClickListener(CallTypeChooserDialog$2$$Lambda$2.create(this));
      if (this.dialog.hasClickedP2PCallButton) {
        this.dialog.showUserOfflineDialog();
      }
    }
  }
  
  @Override
  public void onFailure(Throwable throwable)
  {
    // On failure the availability icon stays hidden and the invite icon and text are shown
    // instead.
    if ((this.dialog.progressDialog != null) && (this.dialog.progressDialog.isShowing())) {
      UIUtils.dismissDialog(this.dialog.progressDialog);
    }
    this.dialog.p2pGetStatus.setVisibility(View.GONE);
    this.dialog.p2pInviteIcon.setVisibility(View.VISIBLE);
    this.dialog.p2pInviteTextView.setVisibility(View.VISIBLE);
    this.dialog.p2pCallSection.setOnClickListener(CallTypeChooserDialog$2$$Lambda$3.create(this));
    if (this.dialog.hasClickedP2PCallButton) {
      openInviteScreen();
    }
  }
  
  final void onInviteClicked(View view)
  {
    openInviteScreen();
  }
  
  final void onOfflineClicked(View view)
  {
    this.dialog.showUserOfflineDialog();
  }
  
  static void routeP2pCall(CallTypeChooserDialog dialog, View view)
  {
    dialog.onP2pCallClicked(view);
  }

  /**
   * Starts InviteFriendsWithoutCredit with the display name and formatted number under the
   * dialog's CONTACT_NAME and PHONE_NUMBER keys. It reads phoneNumber directly, so it needs a
   * number to have been passed to the dialog.
   */
  private void openInviteScreen()
  {
    Intent passOnFriendsIntent = new Intent(this.dialog.getActivity(), InviteFriendsWithoutCredit.class);
    passOnFriendsIntent.putExtra(CallTypeChooserDialog.CONTACT_NAME, this.dialog.displayName);
    passOnFriendsIntent.putExtra(CallTypeChooserDialog.PHONE_NUMBER, this.dialog.phoneNumber.getFormattedNumber());
    this.dialog.startActivity(passOnFriendsIntent);
  }
}
