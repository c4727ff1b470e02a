/*
 * Lets the user invite one contact by SMS. The contact's name and phone number come from the
 * launch intent. loadPickerDetails reads those extras and builds the text for the app-picker
 * dialog. When the invite step completes, the activity fetches SMS invite info from the Pontus
 * service and opens the device's messaging app, addressed to that number, with the fetched
 * description as the body. phoneNumber is assigned only in loadPickerDetails, so the SMS address
 * depends on that method having run first. If the fetch fails, a generic error dialog is shown,
 * and dismissing it closes the activity.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.ui.dialogs.ErrorDialogFragment;
import co.prisalor.pontus.InviteInfo;
import co.prisalor.pontus.Medium;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.threading.ExecutorUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

public class InviteFriendsWithoutCredit extends InviteAppSelectionActivity {
    /**
     * Intent extra keys that loadPickerDetails reads to get the invitee's display name and number.
     */
    public static final String CONTACT_NAME = "contact_name";
    public static final String PHONE_NUMBER = "phone_number";

    private String phoneNumber;
    ProgressDialog progressDialog;

    @Override
    void onInviteDone(boolean shouldAddCredit) {
        // Made non-cancelable so the user cannot dismiss it while the invite fetch is pending;
        // sendInviteSms shows it and both callbacks dismiss it.
        this.progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        sendInviteSms();
    }

    @Override
    public ListenableFuture<SharingAppPickerDialogDetails> loadPickerDetails() {
        Bundle extras = getIntent().getExtras();
        String contactName = extras.getString(CONTACT_NAME);
        phoneNumber = extras.getString(PHONE_NUMBER);
        // Falls back to the number when no name is given: with contactName null or "" and
        // phoneNumber "12345", both messages use "12345".
        String name = TextUtils.isEmpty(contactName) ? phoneNumber : contactName;

        String dialogMessage = TaggerString.from(getString(R.string.invite_for_p2p))
            .with("name", name)
            .format();
        String shareMessage = TaggerString.from(getString(R.string.invite_friend))
            .with("name", name)
            .format();

        SharingAppPickerDialogDetails details = new SharingAppPickerDialogDetails(shareMessage, dialogMessage);
        // The future is completed before it is returned, so callers receive the details at once
        // without any background work.
        SettableFuture<SharingAppPickerDialogDetails> future = SettableFuture.create();
        future.set(details);
        return future;
    }

    @Override
    public boolean isP2P() {
        return true;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    private void sendInviteSms() {
        ListenableFuture<InviteInfo> inviteInfoListenableFuture = ServiceFactory.getPontusService().fetchInviteInfo(Medium.SMS, true);
        progressDialog.show();
        // Callbacks run on ExecutorUtils.ui, so dismissing the dialog and starting activities
        // happen there.
        Futures.addCallback(inviteInfoListenableFuture, new FutureCallback<InviteInfo>()
        {
            @Override
            public void onSuccess(InviteInfo result)
            {
                // Skips all UI work if the activity began finishing while the fetch was in flight.
                if (!isFinishing()) {
                    progressDialog.dismiss();
                    Uri uri = Uri.parse("sms:" + getPhoneNumber());
                    // A SENDTO intent with an sms: URI opens a messaging app addressed to the
                    // number, and the sms_body extra prefills the text.
                    Intent smsIntent = new Intent("android.intent.action.SENDTO", uri);
                    smsIntent.putExtra("sms_body", result.getDescription());
                    startActivity(smsIntent);
                }
            }

            @Override
            public void onFailure(Throwable t)
            {
                if (!isFinishing()) {
                    progressDialog.dismiss();
                    ErrorDialogFragment errorDialogFragment = ErrorStatesManager.showGenericError(InviteFriendsWithoutCredit.this, getSupportFragmentManager());
                    // Forces the fragment transaction to run now so that getDialog returns the
                    // created dialog before the listener is attached.
                    getSupportFragmentManager().executePendingTransactions();
                    errorDialogFragment.getDialog().setOnDismissListener((DialogInterface dialogInterface) -> finishActivity(dialogInterface));
                }
            }

            private void finishActivity(DialogInterface dialogInterface) {
                finish();
            }
        }, ExecutorUtils.ui);
    }
}
