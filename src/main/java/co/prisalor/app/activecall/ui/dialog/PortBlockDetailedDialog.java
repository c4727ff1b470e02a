/*
 * Shows an alert dialog with a fixed title, a message parsed from an HTML string resource and one
 * button that closes it. The dialog built in onCreateDialog is kept in a field so that onStart,
 * which runs after creation, can tint it with the theme color.
 */
package co.prisalor.app.activecall.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;

import co.prisalor.R;
import co.prisalor.utils.UIUtils;

public class PortBlockDetailedDialog extends DialogFragment {

    private AlertDialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Html.fromHtml turns the resource's markup into styled text; passing the raw string to
        // setMessage would show the tags as plain characters.
        final Spanned spanned = Html.fromHtml(getString(R.string.port_block_detailed_dialog_message));
        builder.setTitle(R.string.port_block_dialog_heading)
            .setMessage(spanned)
            .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(dialog, color);
    }

}
