/*
 * Builds a two-button alert offering an app update. "Update" hands the host activity to
 * UpdateUtils.startUpdate, while "Later" does nothing beyond the automatic close that alert
 * buttons trigger.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.apputils.updates.UpdateUtils;

public class UpdateAvailableDialog extends CustomFragmentDialog {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.update_app)
			   .setMessage(R.string.update_available)
			   .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   onUpdateClicked(dialog, id);
				   }
			   })
			   .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   onLaterClicked(dialog, id);
				   }
			   });
		// Create the AlertDialog object and return it
		return builder.create();
	}

    /**
     * Runs with the dialog's current activity, so it relies on the fragment still being attached
     * when the button is pressed.
     */
    final void onUpdateClicked(DialogInterface dialog, int id) {
    	UpdateUtils.startUpdate(getActivity());
     }

    /**
     * Needs no instance state; returning lets the button's default dismissal close the dialog.
     */
    static void onLaterClicked(DialogInterface dialog, int id) {
    	// no-op
    }
}
