/*
 * Places a peer-to-peer VoIP call to the ContactItem from the launching intent. Before the call it
 * shows a WiFi quality warning, unless the user earlier ticked the option to hide it. That choice
 * is kept in the call-initiator key-value store and written on each checkbox change. Skipping or
 * confirming the warning leads to startVoipCall, which logs the call, normalizes the number, opens
 * VoipCallActivity and finishes; dismissing the warning finishes without calling.
 */
package co.prisalor.app.ui.activities.calls;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.activecall.ui.VoipCallActivity;
import co.prisalor.app.activecall.ui.dialog.WiFiQualityWarningDialog;
import co.prisalor.app.atropos.AtroposService;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;

/**
 * Shows the wifi warning dialog before p2p call
 *
 * Additionally dials a p2p call if it successfully navigates the above dialog(s)
 */
public class P2PCallInitiatorActivity extends BaseActivity {
    /**
     * Public so launching code can put the ContactItem under the same key.
     */
    public static final String CONTACT_ITEM = "contact_item";
    private static final String SHOULD_HIDE_WIFI_WARNING_DIALOG = "should_hide_wifi_warning_dialog";
    private KeyValueStore store;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        store = KVStoreManager.getCallInitiatorStore();

        ContactItem contactItem = getIntent().getParcelableExtra(CONTACT_ITEM);
        showWifiWarningOrStartCall(contactItem);
    }

    private void showWifiWarningOrStartCall(ContactItem contactItem) {

        // This flag is written only by onHideWarningChecked, so it reflects the last checkbox
        // state the user left.
        if (store.getBoolean(SHOULD_HIDE_WIFI_WARNING_DIALOG)) {
            startVoipCall(contactItem);
        } else {
            WiFiQualityWarningDialog dialog = new WiFiQualityWarningDialog();
            // Any dismissal ends this activity, so leaving the warning without confirming never
            // places a call.
            dialog.setOnDismissListener(di -> onWarningDismissed(di));
            // Persisted at once, so a ticked box hides the warning next time even if this call is
            // abandoned.
            dialog.setOnCheckedChangeListener((button, isChecked) -> onHideWarningChecked(button, isChecked));
            dialog.setPositiveButtonClickListener((di, id) -> onWarningConfirmed(contactItem, di, id));

            dialog.show(getSupportFragmentManager(), WiFiQualityWarningDialog.class.getSimpleName());
        }
    }

    private void onWarningDismissed(DialogInterface dialog) {
        finish();
    }

    final void onHideWarningChecked(CompoundButton buttonView, boolean isChecked) {
        store.putBoolean(SHOULD_HIDE_WIFI_WARNING_DIALOG, isChecked);
    }

    final void onWarningConfirmed(ContactItem contactItem, DialogInterface di, int i) {
        startVoipCall(contactItem);
    }

    private void startVoipCall(ContactItem contactItem) {
        // The log gets the number as supplied, before normalization.
        ServiceFactory.getRingoCallLogService().logCall(contactItem.getPhoneNumber(), CallFlowType.P2P);
        PhoneNumber normalizedNumber = AtroposService.normalizeNumber(contactItem.getPhoneNumber());
        // Mutates the ContactItem in place, so the CallItem built next carries the normalized
        // number.
        contactItem.setPhoneNumber(normalizedNumber);
        Intent intent = new Intent(this, VoipCallActivity.class);
        CallItem callItem = new CallItem(contactItem, true, false);
        intent.putExtra("extra_call", callItem);
        startActivity(intent);
        ServiceFactory.getRatingService().incrementCallCount();
        // Finishing right after starting the call screen removes this screen from the back stack.
        finish();
    }
}
