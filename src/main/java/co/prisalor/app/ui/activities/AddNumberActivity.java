/*
 * Specializes NumberAdditionActivity for adding a number without touching the primary: marking a
 * number primary makes no request. It supplies the number-added dialog's heading and a message
 * naming the country of the entered number.
 */
package co.prisalor.app.ui.activities;

import android.os.Bundle;

import co.prisalor.R;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.TaggerString;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class AddNumberActivity extends NumberAdditionActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
    }

    @Override
    public ListenableFuture<Void> markNumberPrimary(PhoneNumber primaryNumber) {
        // primaryNumber is ignored here, and no request is made to mark it primary.
        return Futures.immediateFuture(null);
    }

    @Override
    public String getDialogTitle() {
        return getString(R.string.number_added_dialog_heading);
    }

    @Override
    public String getDialogMessage(boolean isROP) {

        // The country name comes from a Locale with an empty language and the region code found
        // for the parsed number, so getDisplayCountry gives that region's name in the default
        // locale.
        String countryCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(getParsedPhoneNumber());
        String countryName = new Locale("", countryCode).getDisplayCountry();

        // isROP selects the roaming-ended template, and in both cases the country name fills the
        // "location" tag.
        return isROP ?
            TaggerString.from(getString(R.string.number_added_roaming_ended_dialog_message)).with("location", countryName).format() :
            TaggerString.from(getString(R.string.number_added_dialog_message)).with("location", countryName).format();
    }

}
