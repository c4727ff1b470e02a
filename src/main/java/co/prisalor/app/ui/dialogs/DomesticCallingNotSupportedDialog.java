/*
 * Builds an alert saying calling within the profile's active country is unsupported, naming that
 * country in the device locale's language. Its OK button stores false under the
 * show_domestic_not_supported_dialog key in the default key-value store.
 */
package co.prisalor.app.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.TaggerString;

import java.util.Locale;

public class DomesticCallingNotSupportedDialog extends CustomFragmentDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        String country = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        // A Locale with an empty language and only a country code gives the country's display
        // name; for example, FR gives France under an English default locale.
        String countryName = new Locale("", country).getDisplayName();

        String msg = getString(R.string.domestic_calling_not_supported_dialog_text);
        // The country name is filled into the resource text through its country tag.
        msg = TaggerString.from(msg).with("country", countryName).format();

        dialog.setTitle(R.string.domestic_calling_not_supported_dialog_title)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, DomesticCallingNotSupportedDialog::hideDomesticNotSupportedDialog);
        return dialog.create();
    }

    static void hideDomesticNotSupportedDialog(DialogInterface dialog, int which) {
        KVStoreManager.getDefaultStore().putBoolean("show_domestic_not_supported_dialog", false);

    }
}
