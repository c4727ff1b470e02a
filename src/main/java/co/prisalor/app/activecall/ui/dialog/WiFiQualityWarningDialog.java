/*
 * Shows a warning dialog with an OK button and an inflated layout holding a checkbox, and forwards
 * the button click, checkbox changes and dismissal to listeners supplied by the caller. The click
 * and checkbox listeners are read only inside onCreateDialog, so they must be set before the
 * dialog is created to take effect. The dismiss listener is read when the dismissal happens, so it
 * may be set at any time.
 */
package co.prisalor.app.activecall.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import co.prisalor.R;
import co.prisalor.utils.UIUtils;

public class WiFiQualityWarningDialog extends DialogFragment {

    private DialogInterface.OnClickListener positiveButtonClickListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    private AlertDialog dialog;

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.echo_warning_title)
            .setPositiveButton(R.string.ok, positiveButtonClickListener);

        final View view = View.inflate(getActivity(), R.layout.wifi_quality_warning_dialog, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        dialog = builder.create();
        dialog.setView(view);
        // A tap outside cancels the dialog, which also dismisses it, so the dismiss listener runs
        // on that path as well as after OK.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(dialog, color);
    }

    /**
     * Runs the DialogFragment handling first, then the caller's listener; when no listener was
     * set, that step is skipped.
     */
    @Override
    public void onDismiss(DialogInterface view) {
        super.onDismiss(view);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(view);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setPositiveButtonClickListener(DialogInterface.OnClickListener positiveButtonClickListener) {
        this.positiveButtonClickListener = positiveButtonClickListener;
    }

}
