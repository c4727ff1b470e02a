/*
 * Specializes NumberAdditionActivity for replacing the primary number: once the new number is
 * verified it is marked primary on the server, and the old primary number leaves the profile.
 */
package co.prisalor.app.ui.activities;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;

import com.google.common.util.concurrent.ListenableFuture;

public class ChangePrimaryNumberActivity extends NumberAdditionActivity {

    @Override
    public ListenableFuture<Void> markNumberPrimary(PhoneNumber primaryNumber) {
        return ServiceFactory.getZeusService().updateMobileState(primaryNumber);
    }

    @Override
    public String getDialogTitle() {
        return getString(R.string.primary_number_changed_dialog_heading);
    }

    @Override
    public String getDialogMessage(boolean isROP) {
        String number = ServiceFactory.getZeusService().getProfile().getPrimaryNumber().getFormattedNumber();
        return TaggerString.from(getString(R.string.primary_number_changed_dialog_message)).with("number", number).format();
    }
}
