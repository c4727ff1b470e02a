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
import co.prisalor.utils.app.constants.CallFlowType;

/**
 * When a user selects a contact and chooses the "Voip" option, we automatically direct them here.
 * The activity shows a dialog warning the user about the wifi call quality, unless the user has
 * chosen to hide it.
 */
public class VoipCallInitiatorActivity extends BaseActivity
{
	public static final String CONTACT_ITEM = "contact_item";
	private static final String SHOULD_HIDE_WIFI_WARNING_DIALOG = "should_hide_wifi_warning_dialog";

	private KeyValueStore store;

	@Override
	protected void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		// Uses the call initiator store, not the default store, so the hide choice is kept apart
		// from the first call flag.
		store = KVStoreManager.getCallInitiatorStore();
		checkWifiWarning(
			(ContactItem)getIntent().getParcelableExtra(VoipCallInitiatorActivity.CONTACT_ITEM));
	}

	/**
	 * Displays the warning dialog unless the user has chosen to hide the dialog.
	 */
	private void checkWifiWarning(final ContactItem contactItem)
	{
		// A missing key reads as false here, so the warning shows until the user ticks the box.
		if(store.getBoolean(SHOULD_HIDE_WIFI_WARNING_DIALOG))
		{
			startVoipCall(contactItem);
		}
		else
		{
			WiFiQualityWarningDialog wiFiQualityWarningDialog = new WiFiQualityWarningDialog();
			// Every dismissal finishes the activity, including after a confirm, when startVoipCall
			// has already launched the call and finished.
			wiFiQualityWarningDialog.setOnDismissListener(dialogInterface -> onWifiWarningDismissed(dialogInterface));
			wiFiQualityWarningDialog
				.setOnCheckedChangeListener((button, isChecked) -> onHideWifiWarningChanged(button, isChecked));
			wiFiQualityWarningDialog
				.setPositiveButtonClickListener((dialogInterface, which) -> onWifiWarningConfirmed(contactItem, dialogInterface,
					which));
			wiFiQualityWarningDialog
				.show(getSupportFragmentManager(), WiFiQualityWarningDialog.class.getSimpleName());
		}
	}

	/**
	 * When the dialog is dismissed, we close this activity.
	 */
	private void onWifiWarningDismissed(final DialogInterface dialogInterface)
	{
		finish();
	}

	/**
	 * Stores whether the user wants the dialog to be hidden from now on.
	 */
	final void onHideWifiWarningChanged(final CompoundButton compoundButton, final boolean isChecked)
	{
		// Saved on every change of the box, so the choice stands even if the user then leaves
		// without confirming.
		store.putBoolean(SHOULD_HIDE_WIFI_WARNING_DIALOG, isChecked);
	}

	/**
	 * This will start the Voip call for the selected contact once the user confirms the warning.
	 */
	final void onWifiWarningConfirmed(final ContactItem contactItem, final DialogInterface dialogInterface,
		final int which)
	{
		startVoipCall(contactItem);
	}

	/**
	 * Records the call flow, normalizes the number and opens VoipCallActivity for the call.
	 */
	private void startVoipCall(final ContactItem contactItem)
	{
		// The flow type is recorded under the number as it came in, before it is normalized below.
		ServiceFactory.getRingoCallLogService().logCall(contactItem.getPhoneNumber(),
			CallFlowType.VOIP_OUT);

		// The number is normalized in place, so the ContactItem passed to the call screen carries
		// the normalized number.
		contactItem.setPhoneNumber(
			AtroposService.normalizeNumber(contactItem.getPhoneNumber()));
		final Intent voipCall = new Intent(this, VoipCallActivity.class);
		voipCall.putExtra("extra_call", new CallItem(contactItem, false));
		startActivity(voipCall);

		ServiceFactory.getRatingService().incrementCallCount();
		finish();
	}
}
