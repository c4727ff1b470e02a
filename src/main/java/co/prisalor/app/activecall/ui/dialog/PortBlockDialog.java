/*
 * Shows an alert dialog with a fixed message and two buttons: one closes it, and the other
 * replaces it with PortBlockDetailedDialog for the longer explanation. The dialog is created in
 * onCreateDialog and kept in a field so onStart can tint it with the theme color. The detailed
 * dialog goes on the target fragment's child fragment manager when a target fragment is set, and
 * otherwise on the hosting activity's fragment manager.
 */
package co.prisalor.app.activecall.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.utils.UIUtils;

public class PortBlockDialog extends DialogFragment {

    public static final int PORT_BLOCK_DIALOG_RESULT = 1;

    /**
     * Held so onStart tints the same dialog instance that onCreateDialog returned.
     */
    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.port_block_dialog_heading)
            .setMessage(R.string.port_block_dialog_message)
            .setPositiveButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onLearnMoreClick(dialogInterface, i);
                }
            })
            .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onDismissClick(dialogInterface, i);
                }
            });
        dialog = builder.create();
        return dialog;
    }

    /**
     * Shows the detailed dialog before dismissing this one, tagged with the class's simple name on
     * either path. With neither a target fragment nor an activity, nothing is shown and the dialog
     * only closes.
     */
    final void onLearnMoreClick(DialogInterface dialogInterface, int i) {
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            final FragmentManager childFragmentManager = targetFragment.getChildFragmentManager();
            final PortBlockDetailedDialog portBlockDetailedDialog = new PortBlockDetailedDialog();
            portBlockDetailedDialog.show(childFragmentManager, PortBlockDetailedDialog.class.getSimpleName());
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                PortBlockDetailedDialog detailedDialog = new PortBlockDetailedDialog();
                detailedDialog.show(supportFragmentManager, PortBlockDetailedDialog.class.getSimpleName());
            }
        }
        dismiss();
    }

    final void onDismissClick(DialogInterface dialogInterface, int i) {
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        final int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(dialog, color);
    }

}
