/*
 * Routes a requested call to the screen that places it. On creation it hides any notification
 * named in the intent, then, if the roaming warning service asks for it, shows a roaming dialog
 * whose accept button reaches routeCall; otherwise it calls routeCall at once. routeCall reads the
 * Call extra and stores the first contact's number and whether it is domestic, for analytics. It
 * then either dispatches on the call flow type from the connection manager or, when the active
 * country has more than one call flow, lets the user pick in a chooser dialog. Most start methods
 * launch a target activity, report analytics and finish; conference invites return through
 * onActivityResult.
 */
package co.prisalor.app.ui.activities.calls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import co.prisalor.R;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.analytics.CallInitiationAnalyticsUtil;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.app.ui.activities.ConfCallInviteActivity;
import co.prisalor.app.ui.dialogs.CallTypeChooserDialog;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.network.objects.MobileNetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkInfo;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class CallInitiatorActivity extends BaseActivity {
    private static final String LOG_TAG = CallInitiatorActivity.class.getSimpleName();
    /**
     * Intent extra keys read from this activity's own intent; BYPASS_FIRST_CALL_POPUP and
     * ANALYTICS_CATEGORY are also forwarded unchanged to the callback and call-out screen.
     */
    public static final String CALL_ITEM = "call_item";
    public static final String BYPASS_FIRST_CALL_POPUP = "bypass_first_call_popup";
    public static final String ANALYTICS_CATEGORY = "analytics_category";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String SOURCE = "source";
    /**
     * Request code for the conference invite screen; onActivityResult handles results only for
     * this code.
     */
    public static final int CONF_CALL_REQUEST_CODE = 0;

    /**
     * These four fields are set in routeCall and read only by trackCallInitiation, so analytics
     * must not be reported before routeCall has run.
     */
    private String source;
    private PhoneNumber activeNumber;
    private boolean isDomesticCall;
    private PhoneNumber destinationNumber;


    @Override
    protected void onCreateActivity(final Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        // The hasExtra guard means the default of 0 is never used to hide a notification.
        if (getIntent().hasExtra(NOTIFICATION_ID)) {
            int notificationId = getIntent().getIntExtra(NOTIFICATION_ID, 0);
            NotificationUtil.getInstance().hideNotification(notificationId);
        }

        checkRoamingBeforeCall();
    }

    private void checkRoamingBeforeCall() {
        if (ServiceFactory.getRoamingWarnService().shouldShowRoamingWarning()) {
            WiccaLogger.error(LOG_TAG, "Device is in international Roaming. Showing warning dialog.");

            // if roaming and the warn dialog is not surpressed, show the dialog before initiating the call
            final LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") final View dialogView = factory.inflate(R.layout.roaming_warning_dialog, null);
            final AlertDialog roamingAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setView(dialogView)
                .setPositiveButton(R.string.call_intercept, this::onRoamingWarningAccepted)
                .setNegativeButton(R.string.cancel_call, this::onRoamingWarningDeclined)
                .show();
            // Set after show so that Back or an outside tap, which skips both buttons, still
            // finishes with RESULT_CANCELED instead of leaving an empty activity open.
            roamingAlertDialog.setOnCancelListener(this::onRoamingWarningCancelled);
            final CheckBox dontShowCheckbox = (CheckBox) dialogView.findViewById(R.id.checkbox);

            // The suppression flag is saved on every toggle, whichever button closes the dialog,
            // so unchecking before cancelling undoes it.
            dontShowCheckbox.setOnCheckedChangeListener(CallInitiatorActivity::setRoamingWarningSuppressed);

            // Apply theme color to the dialog
            UIUtils.tintDialog(roamingAlertDialog, getResources().getColor(R.color.theme_color));
        } else {
            // if not roaming or had previously surpressed the roaming warning - initiate call immediately
            routeCall();
        }
    }

    /**
     * Needs no explicit dismiss because AlertDialog buttons close the dialog themselves; routing
     * then continues as if there had been no warning.
     */
    private void onRoamingWarningAccepted(final DialogInterface di, final int which) {
        routeCall();
    }

    private void onRoamingWarningDeclined(final DialogInterface di, final int which) {
        di.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onRoamingWarningCancelled(final DialogInterface di) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private static void setRoamingWarningSuppressed(final CompoundButton buttonView, final boolean isChecked) {
        ServiceFactory.getRoamingWarnService().setRoamingWarningIgnored(isChecked);
    }

    /**
     * Precondition: CALL_ITEM must hold a Call with at least one contact, since the first contact
     * is read without a size check and an empty list throws. Only the first contact decides
     * isDomesticCall and destinationNumber, even for group calls.
     */
    private void routeCall() {
        source = getIntent().getStringExtra(SOURCE);
        final Call call = (Call) getIntent().getSerializableExtra(CALL_ITEM);
        final UserProfile activeUser = ServiceFactory.getZeusService().getProfile();
        final String activeCountry = activeUser.getActiveCountry();
        // The chooser is shown when the config says the active country has more than one call
        // flow; with zero or one flow the flow is picked automatically below.
        final boolean showCallTypeChooser =  !ServiceFactory.getConfigService().hasAtMostOneCallFlow(activeCountry);

        activeNumber = activeUser.getActiveNumber();
        final Contact zeroContact = call.getContacts().get(0); // only first contact needed for domestic determination
        // The call is domestic when the contact's ISO code equals the user's active country string
        // exactly, so codes that differ only in case count as international.
        isDomesticCall = zeroContact.getIsoCode().equals(activeCountry);
        destinationNumber = zeroContact.getSavedNumber();

        if (showCallTypeChooser) {
            showCallTypeChooser(call);
        } else {
            // The automatic flow comes from the destination number alone, so a multi-contact Call
            // can still get CALL_BACK or CALL_OUT and call only its first contact.
            call.setCallFlowType(ServiceFactory.getConManService().getCallFlowType(destinationNumber));
            switch (call.getCallFlowType()) {
                case CALL_BACK:
                    startRingoCall(zeroContact, true);
                    break;
                case CALL_OUT:
                    startRingoCall(zeroContact, false);
                    break;
                case VOIP_OUT:
                    startVoipCall(zeroContact);
                    break;
                case CONFERENCE:
                    startConference(call);
                    break;
                // An unknown flow type finishes without setResult, so the caller gets the default
                // result.
                default:
                    WiccaLogger.debug(LOG_TAG, "callflow type {} did not match any supported callflows", call.getCallFlowType());
                    finish();
            }
        }
    }

    /**
     * Relies on routeCall having set isDomesticCall first, since that flag picks between national
     * and international flows.
     */
    private void showCallTypeChooser(final Call call) {
        final ConfigService configService = ServiceFactory.getConfigService();
        final CallTypeChooserDialog callTypeChooserDialog = new CallTypeChooserDialog();
        final List<CallFlowType> supportedCallFlows;
        final Bundle arguments = new Bundle();
        final String activeCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();

        if (call.getContacts().size() == 1) {
            final Contact zeroContact = call.getContacts().get(0);
            supportedCallFlows = isDomesticCall ? configService.getNationalCallFlows(activeCountry) : configService.getInternationalCallFlows(activeCountry);
            arguments.putString("contact_name", zeroContact.getName());
            arguments.putString("phone_number", zeroContact.getSavedNumber().toString());
            callTypeChooserDialog.setRingoCallClickListener(v -> onCallOutClicked(zeroContact, v));
            callTypeChooserDialog.setCallBackClickListener(v -> onCallBackClicked(zeroContact, v));
            callTypeChooserDialog.setWifiCallClickListener(v -> onVoipClicked(zeroContact, v));
            callTypeChooserDialog.setP2pClickListener(v -> onP2pClicked(zeroContact, v));

        } else {
            // A group call can only become a conference; if the country does not support
            // conferences the chooser gets an empty flow list.
            final boolean confSupported = configService.isConferenceSupported(activeCountry);
            supportedCallFlows = new ArrayList<>();

            arguments.putString("contact_name", call.getDisplayName());
            arguments.putInt("number_of_contacts", call.getContacts().size());
            if (confSupported) {
                supportedCallFlows.add(CallFlowType.CONFERENCE);
            }
        }

        callTypeChooserDialog.setArguments(arguments);
        // Any dismissal of the chooser finishes this activity, so a picked option must start its
        // screen before or while the dialog goes away.
        callTypeChooserDialog.setOnDismissListener(this::onCallTypeChooserDismissed);
        // Set in both branches; with one contact startConference sends the user to the invite
        // screen to add participants.
        callTypeChooserDialog.setConfCallClickListener(v -> onConferenceClicked(call, v));
        callTypeChooserDialog.setSupportedCallFlows(supportedCallFlows);
        callTypeChooserDialog.show(getSupportFragmentManager(), LOG_TAG);
    }

    private void onCallOutClicked(final Contact zeroContact, final View v) {
        startRingoCall(zeroContact, false);
    }

    private void onCallBackClicked(final Contact zeroContact, final View v) {
        startRingoCall(zeroContact, true);
    }

    private void onVoipClicked(final Contact zeroContact, final View v) {
        startVoipCall(zeroContact);
    }

    private void onP2pClicked(final Contact zeroContact, final View v) {
        startP2pCall(zeroContact);
    }

    private void onCallTypeChooserDismissed(final DialogInterface dialog) {
        finish();
    }

    private void onConferenceClicked(final Call call, final View v) {
        startConference(call);
    }

    /**
     * The flow type is overwritten with CONFERENCE on every path, including calls that arrive back
     * from the invite screen.
     */
    private void startConference(final Call call) {
        call.setCallFlowType(CallFlowType.CONFERENCE);
        // With two or more contacts the conference starts at once: it is timestamped, written to
        // the call log, launched and reported. With one contact the invite screen opens for a
        // result, this activity stays open, and nothing is reported yet.
        if (call.getContacts().size() > 1) {
            final Intent intent = new Intent(this, ConfCallInitiatorActivity.class);
            intent.putExtra("CONF_CALL_ITEM", call);
            call.setTime(System.currentTimeMillis());
            ServiceFactory.getRingoCallLogService().addCall(call);
            startActivity(intent);
            trackCallInitiation("conference");
            finish();
        } else {
            final Intent intent = new Intent(this, ConfCallInviteActivity.class);
            intent.putExtra("CONF_CALL_ITEM", call);
            startActivityForResult(intent, CONF_CALL_REQUEST_CODE);
        }
    }

    /**
     * Shared by call-back and call-out; isCallBackCall picks the "is_callback" extra and the
     * analytics label, everything else is the same.
     */
    private void startRingoCall(final Contact zeroContact, final boolean isCallBackCall) {
        final ContactItem zeroContactItem = new ContactItem(zeroContact);
        final Intent ringoCallIntent = new Intent(this, RingoCallInitiatorActivity.class);

        ringoCallIntent.putExtra("contact_item", zeroContactItem);
        // The bypass flag defaults to false when the caller did not supply it.
        ringoCallIntent.putExtra(BYPASS_FIRST_CALL_POPUP, getIntent().getBooleanExtra(BYPASS_FIRST_CALL_POPUP, false));
        ringoCallIntent.putExtra(ANALYTICS_CATEGORY, getIntent().getStringExtra(ANALYTICS_CATEGORY));
        ringoCallIntent.putExtra("is_callback", isCallBackCall);
        startActivity(ringoCallIntent);

        if (isCallBackCall) {
            trackCallInitiation("callBack");
        } else {
            trackCallInitiation("callOut");
        }

        // RESULT_OK tells the caller a call screen was launched.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void startVoipCall(final Contact zeroContact) {
        final Intent wifiCallIntent = new Intent(this, VoipCallInitiatorActivity.class);
        wifiCallIntent.putExtra("contact_item", new ContactItem(zeroContact));
        // The call is reported right after the network check, whether or not the check starts the
        // call.
        startCallIfNetworkAvailable(wifiCallIntent, false);
        trackCallInitiation("voipOut");
    }

    private void startP2pCall(final Contact zeroContact) {
        final Intent p2pCallIntent = new Intent(this, P2PCallInitiatorActivity.class);
        p2pCallIntent.putExtra("contact_item", new ContactItem(zeroContact));
        startCallIfNetworkAvailable(p2pCallIntent, true);
        trackCallInitiation("p2p");
    }

    /**
     * Launches the given intent only on a usable data connection; otherwise shows an explanatory
     * dialog and leaves this activity open.
     */
    private void startCallIfNetworkAvailable(final Intent intent,
                                             final boolean isP2p) {
        final NetworkInfo networkInfo = NetworkUtils.getInstance(this).getNetworkInfo();

        // hasNetwork is true only for a Wi-Fi connection; mobile data counts through the checks
        // below.
        final boolean hasNetwork = networkInfo.getConnectionType() == NetworkConnectionType.WIFI;
        final MobileNetworkConnectionType mobileNetworkConnectionType = networkInfo.getMobileConnectionType();
        final boolean is4G = mobileNetworkConnectionType == MobileNetworkConnectionType.FOUR_G;
        // For example, a non-Wi-Fi connection whose mobile type is HSPAP gives is3G true and the
        // call starts, while any mobile type other than FOUR_G, THREE_G or HSPAP leads to the
        // dialog.
        final boolean is3G = mobileNetworkConnectionType == MobileNetworkConnectionType.THREE_G ||
                            mobileNetworkConnectionType == MobileNetworkConnectionType.HSPAP;
        if (hasNetwork || is4G || is3G) {
            startActivity(intent);
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.internet_connection_required_title)
                .setPositiveButton(R.string.ok, CallInitiatorActivity::ignoreInternetRequiredDialog);

            // P2P calls get their own message text; the title and the OK button are the same for
            // both kinds.
            if (isP2p) {
                builder.setMessage(R.string.internet_connection_required_message_p2p);
            } else {
                builder.setMessage(R.string.internet_connection_required_message);
            }

            // Apply theme color to the dialog
            final AlertDialog dialog = builder.show();
            UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        }
    }

    /**
     * The OK handler only needs to exist so the button is shown; the dialog closes itself, and
     * this activity stays on screen behind it.
     */
    private static void ignoreInternetRequiredDialog(final DialogInterface dialog, final int which) {
        // Intentionally left blank
    }

    /**
     * Only results from the conference invite screen are routed. Code 10 starts a callback to the
     * first contact of the returned Call, and code 11 restarts the conference flow with the
     * returned Call. Both need a non-null data intent carrying "CONF_CALL_ITEM".
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == CONF_CALL_REQUEST_CODE) {
            if (resultCode == 10) {
                startRingoCall(((Call) data.getSerializableExtra("CONF_CALL_ITEM")).getContacts().get(0), true);
            } else if (resultCode == 11) {
                // If the returned Call still has only one contact, this opens the invite screen
                // again instead of starting the conference.
                startConference((Call) data.getSerializableExtra("CONF_CALL_ITEM"));
            }
        } else {
            // Any other request code passes to the base class and then finishes with RESULT_OK,
            // whatever the result code.
            super.onActivityResult(requestCode, resultCode, data);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Combines the call type label with the fields stored by routeCall into one call-initiated
     * analytics event.
     */
    private void trackCallInitiation(final String callType) {
        CallInitiationAnalyticsUtil.reportCallInitiated(source, callType, isDomesticCall, activeNumber, destinationNumber);
    }
}
