/*
 * Invite activity where the picker text describes the referral offer. It fetches referral
 * constants asynchronously and combines them with the user's primary country and the conversion
 * rate into the dialog body. Choosing SMS opens InvitesActivity and closes this screen.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.pontus.PontusService;
import co.prisalor.pontus.ReferralConstants;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class InviteForFreeCreditActivity extends InviteAppSelectionActivity {

    private static final String LOG_TAG = InviteForFreeCreditActivity.class.getSimpleName();

    @Override
    void onInviteDone(boolean isIndia) {
        Intent intent;
        // The isIndia flag is not used on this path.
        intent = new Intent(this, InvitesActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public ListenableFuture<SharingAppPickerDialogDetails> loadPickerDetails() {
        ListenableFuture<ReferralConstants> referralConstants = ServiceFactory.getPontusService().fetchReferralConstants();
        // Runs buildPickerDetails once the constants arrive. A failed fetch propagates to the base
        // class's onFailure, which shows an error and finishes.
        return Futures.transform(referralConstants, this::buildPickerDetails);
    }

    private SharingAppPickerDialogDetails buildPickerDetails(ReferralConstants referralConstants) {
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        final float conversionRate = ServiceFactory.getKuberService().getConversionRate();
        String primaryCountry = profile.getPrimaryCountry();

        // Fills the description template from the constants, the canInvite state, the primary
        // country, the conversion rate and the minutes unit string.
        String offerText = PontusService.formatOfferText(getString(R.string.invite_app_picker_dialog_description),
                referralConstants, InvitesActivity.canInvite(), primaryCountry, conversionRate, getString(R.string.minutes));
        String title = getResources().getString(R.string.invite_app_picker_dialog_heading);
        return new SharingAppPickerDialogDetails(title, offerText);
    }

    @Override
    public boolean isP2P() {
        // Reported as not P2P, and passed to the picker as such.
        return false;
    }
}
