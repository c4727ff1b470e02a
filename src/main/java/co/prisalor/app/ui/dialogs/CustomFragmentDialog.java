/*
 * Base for the app's dialog fragments. It applies dialogStyle and offers helpers for a
 * theme-colored title and for cancelling on an outside touch. It also forwards cancel and dismiss
 * of this fragment to an optional DialogInterface supplied through setDialogInterface.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import co.prisalor.R;

public class CustomFragmentDialog extends DialogFragment {

    /**
     * Optional second dialog that is closed along with this one; when it is null, nothing is
     * forwarded.
     */
    private DialogInterface dialogInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialogStyle);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogInterface != null) {
            dialogInterface.cancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }

    public void setDialogInterface(DialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    /**
     * Must run once the dialog exists, for example in onCreateView, because it calls getDialog()
     * and getActivity() directly.
     */
    protected void setDialogTitle(int titleResourceID) {
        Dialog dialog = getDialog();
        dialog.setTitle(titleResourceID);
        Integer themeBlueColor = getActivity().getResources().getColor(R.color.theme_color);
        getDialog().getWindow().setTitleColor(themeBlueColor);
    }

    protected void setTouchOutsideCancelable(boolean cancelable) {
        getDialog().setCanceledOnTouchOutside(cancelable);
    }
}
