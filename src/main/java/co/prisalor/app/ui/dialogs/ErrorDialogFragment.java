package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;

/**
 * An error with the "title" and "message" of its arguments and an OK button.
 */
public class ErrorDialogFragment extends CustomFragmentDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
