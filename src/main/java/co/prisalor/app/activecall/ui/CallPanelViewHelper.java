/*
 * Fills the remote-party part of a call view and builds the end-call listener. The name shows the
 * contact's display name, or the phone number when there is none. The avatar loads the contact's
 * picture only when a contact id exists. The detail line shows a free-call text for P2P calls and
 * the formatted number otherwise, and the rate is hidden for incoming calls and otherwise bound to
 * a price future for the number. Services are looked up once, at construction.
 */
package co.prisalor.app.activecall.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.activecall.FormatUtils;
import co.prisalor.app.activecall.contracts.VoipApplication;
import co.prisalor.app.activecall.ui.views.CountryFlagView;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.EffectivePriceView;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.app.constants.CallFlowType;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

public class CallPanelViewHelper {
    ILogger logger = LogFactoryWrapper.getLogger(CallPanelViewHelper.class.getSimpleName());
    private final CallManager callManager;
    private final ConManService conmanService;
    private final ZeusService zeusService;

    CallPanelViewHelper() {
        this.callManager = CallManager.getInstance();
        this.conmanService = VoipApplication.getConManService();
        this.zeusService = ServiceFactory.getZeusService();
    }

    View.OnClickListener createEndCallListener(final CallItem callStateItem) {
        // The listener holds on to the CallItem given here, so it always hangs up that call,
        // whichever view is clicked.
        return v -> endCall(callStateItem, v);
    }

    private void endCall(CallItem call, View view) {
        logger.log(LOG_LEVEL.DEBUG, "End call clicked");
        callManager.hangUpCall(call.getUniqueCallIdentifier());
    }

    void bindRemoteName(View view, CallItem call) {
        TextView callPanelRemoteUserNameView = (TextView) view.findViewById(R.id.remote_username);
        final String contactDisplayName = call.getContactItem().getDisplayName();
        // Only a null display name falls back to the number.
        if (contactDisplayName == null) {
            callPanelRemoteUserNameView.setText(call.getContactItem().getPhoneNumber().toString());
        } else {
            callPanelRemoteUserNameView.setText(contactDisplayName);
        }
    }

    void bindAvatar(View view, CallItem item) {
        AvatarImageView remoteUserAvatar = (AvatarImageView) view.findViewById(R.id.remote_user_avatar);
        boolean isContact = item.getContactItem().getContactId() != null;
        if (isContact) {
            remoteUserAvatar.loadAvatarWithDefault(item.getContactItem().getContactId().longValue(),
                    item.getContactItem().getDisplayName(), R.drawable.calling_default_avatar);
        } else {
            remoteUserAvatar.setImageResource(R.drawable.calling_default_avatar);
        }
    }

    public void bindRate(final View view, final CallItem item) {
        final EffectivePriceView callRateView = (EffectivePriceView) view.findViewById(R.id.call_screen_rate);
        // Incoming calls show no rate; other calls are priced as VOIP_OUT and shown against the
        // user's primary country.
        if (item.isIncomingCall()) {
            callRateView.setVisibility(View.GONE);
        } else {
            callRateView.setPrice(conmanService.getPrice(item.getContactItem().getPhoneNumber(), CallFlowType.VOIP_OUT),
                    zeusService.getProfile().getPrimaryCountry());
        }
    }

    public void bindDetail(Context context, final View view, final CallItem item) {
        bindCountryFlag(view, item);
        TextView callDetailView = (TextView) view.findViewById(R.id.call_detail);
        // The number is formatted even for P2P calls, where the free-call string replaces it.
        String formattedPhoneNumber = FormatUtils.formatNumber(item.getContactItem().getPhoneNumber());
        if (item.isP2PCall()) {
            callDetailView.setText(context.getString(R.string.ringo_free_call));
        } else {
            callDetailView.setText(formattedPhoneNumber);
        }
    }

    private void bindCountryFlag(final View view, final CallItem item) {
        final ContactItem contactItem = item.getContactItem();
        final CountryFlagView remoteCountryFlagView = (CountryFlagView) view.findViewById(R.id.remote_country_flag);
        // The callee's number is parsed using the user's profile country code, and the flag is
        // chosen from the number's region.
        final String regionCode = PhoneNumberBoilingUtils.getRegionCodeForNumber(contactItem.getPhoneNumber(), zeusService.getProfile().getActiveCountry());
        remoteCountryFlagView.setView(regionCode);
        remoteCountryFlagView.setVisibility(View.VISIBLE);
    }
}
