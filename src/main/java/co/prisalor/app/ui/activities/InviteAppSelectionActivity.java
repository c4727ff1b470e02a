/*
 * Base activity for sending invites through a chosen app. On creation it shows a blocking progress
 * dialog and builds the list of share targets: SMS first, then Messenger, Skype and WhatsApp if a
 * text send handler from their package is installed, and clipboard copy last. It then waits for
 * the subclass's loadPickerDetails future before showing SharingAppPickerDialog. When the user
 * picks an app, SMS goes straight to the subclass's onInviteDone. Any other app first fetches
 * InviteInfo from the Pontus service, then shareInvite dispatches it to a Facebook message dialog,
 * the clipboard, or an explicit ACTION_SEND. The requestCode field is shared between those
 * launches and onActivityResult, which decides whether to show a note or finish.
 */
package co.prisalor.app.ui.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.pontus.PontusService;
import co.prisalor.app.ui.ShareAppInfo;
import co.prisalor.app.ui.dialogs.ErrorDialogFragment;
import co.prisalor.app.ui.dialogs.SharingAppPickerDialog;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.pontus.InviteInfo;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.facebook.widget.FacebookDialog;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity just shows the apps list to choose for sharing invites
 *
 */
public abstract class InviteAppSelectionActivity extends BaseActivity implements SharingAppPickerDialog.IInviteAppInvoke {

    static final String LOG_TAG = InviteAppSelectionActivity.class.getSimpleName();
    /**
     * Compared in onActivityResult. It starts at 200 for startActivityForResult and is replaced by
     * the Facebook pending call's code when the Messenger dialog is presented.
     */
    private int requestCode = 200;
    /**
     * Assigned in onCreateActivity; onAppSelected depends on it to fetch invite info for non-SMS
     * apps.
     */
    private PontusService pontusService;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        // Not cancelable, so the user waits until the picker-details future succeeds or fails;
        // both callbacks dismiss it.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();

        WiccaLogger.debug(LOG_TAG, String.valueOf(isP2P()));
        pontusService = ServiceFactory.getPontusService();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        PackageManager pm = getPackageManager();
        // Returns one entry per matching activity, so an app with several send targets appears
        // more than once; the contains checks below keep each name in the list once.
        final List<ResolveInfo> appsList = pm.queryIntentActivities(sendIntent, 0);
        final ArrayList<String> sharingApps = new ArrayList<String>();
        sharingApps.add(ShareAppInfo.SMS.name());

        // Order follows the query result. For example, WhatsApp listed before Skype gives SMS,
        // WHATSAPP, SKYPE, COPY_TO_CLIPBOARD.
        for (ResolveInfo app: appsList) {
            String packageName = app.activityInfo.packageName;

            if (packageName.equals(ShareAppInfo.FB_MESSENGER.appPackageName) && !sharingApps.contains(ShareAppInfo.FB_MESSENGER.name())) {
                sharingApps.add(ShareAppInfo.FB_MESSENGER.name());
            } else if (packageName.equals(ShareAppInfo.SKYPE.appPackageName) && !sharingApps.contains(ShareAppInfo.SKYPE.name())) {
                sharingApps.add(ShareAppInfo.SKYPE.name());
            } else if (packageName.equals(ShareAppInfo.WHATSAPP.appPackageName) && !sharingApps.contains(ShareAppInfo.WHATSAPP.name())) {
                sharingApps.add(ShareAppInfo.WHATSAPP.name());
            } 
        }
        sharingApps.add(ShareAppInfo.COPY_TO_CLIPBOARD.name());

        FutureCallback<SharingAppPickerDialogDetails> callback = new FutureCallback<SharingAppPickerDialogDetails>() {
            @Override
            public void onSuccess(SharingAppPickerDialogDetails inviteDetails) {
                FragmentManager manager = getSupportFragmentManager();
                // Reuses a picker already attached under this tag, for example after recreation.
                // Only a newly created picker receives these arguments; an existing one keeps its
                // earlier ones.
                Fragment dialogFrag = manager.findFragmentByTag(SharingAppPickerDialog.class.getName());
                if (dialogFrag == null) {
                    dialogFrag = new SharingAppPickerDialog();
                    Bundle args = new Bundle();
                    args.putStringArrayList("apps_list", sharingApps);
                    args.putString("body", inviteDetails.body);
                    args.putString("title", inviteDetails.title);
                    args.putBoolean("isP2P", isP2P());

                    dialogFrag.setArguments(args);
                    manager
                        .beginTransaction()
                        .add(dialogFrag, SharingAppPickerDialog.class.getName())
                        .commitAllowingStateLoss();
                }

                dialog.dismiss();
                manager.beginTransaction()
                    .show(dialogFrag)
                    .commitAllowingStateLoss();
            }

            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.error(LOG_TAG, t.getMessage());

                dialog.dismiss();
                ErrorDialogFragment errorFrag = ErrorStatesManager.showGenericError(InviteAppSelectionActivity.this, getSupportFragmentManager());
                // Runs the pending transaction now so the error fragment's dialog exists and
                // getDialog is non-null before the listener is attached; dismissing the error then
                // finishes the activity.
                getSupportFragmentManager().executePendingTransactions();
                errorFrag.getDialog().setOnDismissListener(this::onErrorDismissed);
            }

            private void onErrorDismissed(DialogInterface dialog) {
                finish();
            }
        };
        // The callback runs on the UI executor because it touches fragments and dialogs.
        Futures.addCallback(loadPickerDetails(), callback, ExecutorUtils.ui);

    }

    /**
     * @param app           selected app
     */
    @Override
    public void onAppSelected(final ShareAppInfo app, final boolean isIndia) {
        // SMS needs no server fetch; the subclass handles it with the given isIndia flag.
        if (app == ShareAppInfo.SMS) {
            // pass isIndia
            onInviteDone(isIndia);
        } else {
            // fetch the invite info for the selected medium
            ListenableFuture<InviteInfo> fInviteInfo = pontusService.fetchInviteInfo(app.medium, isIndia);
            // A separate blocking dialog covers the invite-info fetch.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.please_wait));
            dialog.setCancelable(false);
            dialog.show();

            FutureCallback<InviteInfo> future = new FutureCallback<InviteInfo>() {
                @Override
                public void onSuccess(InviteInfo inviteInfo) {
                    UIUtils.dismissDialog(dialog);
                    shareInvite(inviteInfo, InviteAppSelectionActivity.this, app);
                }

                @Override
                public void onFailure(Throwable t) {
                    UIUtils.dismissDialog(dialog);
                    ErrorDialogFragment errorFrag = ErrorStatesManager.showGenericError(InviteAppSelectionActivity.this, getSupportFragmentManager());
                    getSupportFragmentManager().executePendingTransactions();
                    // Same pattern as in onCreateActivity: force the transaction so the dialog
                    // exists, then finish the activity when the error is dismissed.
                    errorFrag.getDialog().setOnDismissListener(this::onErrorDismissed);
                }

                private void onErrorDismissed(DialogInterface dialog) {
                    finish();
                }
            };
            Futures.addCallback(fInviteInfo, future, ExecutorUtils.ui);
        }
    }

    /**
     * Subclass hook for the SMS choice.
     */
    abstract void onInviteDone(boolean isIndia);

    /**
     * Supplies the picker's title and body; a failed future shows a generic error and finishes the
     * activity.
     */
    public abstract ListenableFuture<SharingAppPickerDialogDetails> loadPickerDetails();

    /**
     * Passed to the picker in its arguments.
     */
    public abstract boolean isP2P();

    @Override
    public void onInviteCancelled() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WiccaLogger.debug(LOG_TAG, "Back from sharing app");
        // Only an active country of "IN" with a matching code shows the note. The activity
        // finishes once the note is dismissed or OK is pressed.
        boolean isIndia = ServiceFactory.getZeusService().getProfile().getActiveCountry().equals("IN");
        if (requestCode == this.requestCode && isIndia ){
            WiccaLogger.debug(LOG_TAG, "Shared successfully");
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.please_note)
                    .setMessage(R.string.invite_note)
                    .setPositiveButton(R.string.ok, this::onOkClicked)
                    .setOnDismissListener(this::onNoteDismissed)
                    .show();
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        } else {
            // Any other result, including an unmatched request code, finishes at once.
            finish();
        }
    }

    final void onOkClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void onNoteDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * Messenger and clipboard are handled in this activity. The default case sends text to the
     * chosen app's own activity.
     */
    final void shareInvite(InviteInfo inviteInfo, FragmentActivity activity, ShareAppInfo app){

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The description is the text shared by the default and clipboard paths; Messenger uses
        // the full InviteInfo fields.
        sendIntent.putExtra(Intent.EXTRA_TEXT, inviteInfo.getDescription());

        List<ResolveInfo> appsList = null;
        switch (app.medium) {
            case FB_MESSENGER:
                showFacebookMessageDialog(inviteInfo);
                break;

            case COPY_LINK_TO_CLIPBOARD:
                copyOnUiThread(inviteInfo);
                break;

            default:
                // Can set package name here. instead of ACTION_SEND
                appsList = activity.getPackageManager().queryIntentActivities(sendIntent, 0);
                for(ResolveInfo resInfo : appsList){
                    String packageName = resInfo.activityInfo.packageName;
                    if(packageName.equals(app.appPackageName))
                    {
                        ActivityInfo activityInfo = resInfo.activityInfo;
                        ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        sendIntent.setComponent(name);
                        // Uses the current requestCode, so onActivityResult recognizes the return.
                        activity.startActivityForResult(sendIntent, requestCode);
                        break;
                    }
                }
                break;
        }
    }

    private void copyOnUiThread(final InviteInfo inviteInfo) {

        // runOnUiThread runs immediately when already on the UI thread, otherwise it posts the
        // copy there.
        runOnUiThread(() -> {
            copyInviteLink(inviteInfo);
        });
    }

    final void copyInviteLink(InviteInfo inviteInfo) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip label is only shown to the system; the copied text is the invite description.
        ClipData clip = ClipData.newPlainText("Ringo", inviteInfo.getDescription());
        clipboard.setPrimaryClip(clip);
        // Both the OK button and dismissal finish the activity after the copy.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.please_note)
                .setMessage(R.string.invite_link_copied_message)
                .setPositiveButton(R.string.ok, this::onLinkCopiedOkClicked)
                .setOnDismissListener(this::onLinkCopiedDismissed)
                .show();
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    private void onLinkCopiedOkClicked(DialogInterface dialog, int which) {
        finish();
    }

    private void onLinkCopiedDismissed(DialogInterface dialog) {
        finish();
    }

    private void showFacebookMessageDialog(InviteInfo inviteInfo) {
        FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(this)
                .setLink(inviteInfo.getLink())
                .setName(inviteInfo.getTitle())
                .setCaption(inviteInfo.getCaption())
                .setPicture(inviteInfo.getImage())
                .setDescription(inviteInfo.getDescription());
        FacebookDialog dialog = builder.build();
        FacebookDialog.PendingCall pendingCall = dialog.present();
        // Stored so onActivityResult treats the return from Messenger like a return from the other
        // apps.
        requestCode = pendingCall.getRequestCode();
    }
}
