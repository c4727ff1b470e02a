package co.prisalor.app.ui.activities.calls;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import co.prisalor.R;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.UIUtils;

/**
 * This activity is really the Ringo call initiator activity. This activity is the "parent" of call
 * back and call out activities.
 */
public class RingoCallInitiatorActivity extends BaseActivity
{
	private static final String LOG_TAG = RingoCallInitiatorActivity.class.getSimpleName();
	public static final String CONTACT_ITEM = "contact_item";
	public static final String IS_CALL_BACK = "is_callback";
	private static final String HAS_DISPLAYED_FIRST_CALL_POPUP_KEY = "has_displayed_first_call_pop_up";
	public static final String BYPASS_FIRST_CALL_POPUP = "bypass_first_call_popup";

	private String analyticsCategory;
	private boolean isCallBack;

	@Override
	protected void onCreateActivity(Bundle savedInstanceState)
	{
		super.onCreateActivity(savedInstanceState);
		// The extras are read once here and kept in fields, since the start helpers below run
		// after this method returns when the dialog is shown.
		analyticsCategory = getIntent().getStringExtra("analytics_category");
		isCallBack = getIntent().getBooleanExtra(IS_CALL_BACK,false);
		ContactItem contactItem = getIntent().getParcelableExtra(CONTACT_ITEM);
		startCallFlow(contactItem);
	}


	/**
	 * When the call is initiated we confirm if we have already shown the "costs" dialog.
	 */
	private void startCallFlow(final ContactItem contactItem)
	{

		final KeyValueStore keyValueStore = KVStoreManager.getDefaultStore();
		// The bypass extra skips the charges dialog for this launch only; it never sets the stored
		// flag, so a later launch without it still shows the dialog.
		boolean hasDisplayedCallCharges = keyValueStore.getBoolean(
			HAS_DISPLAYED_FIRST_CALL_POPUP_KEY) || getIntent().getBooleanExtra(
			BYPASS_FIRST_CALL_POPUP, false);

		// If we are doing a call back, start call back
		if(isCallBack)
		{



			ServiceFactory.getRingoCallLogService().logCall(contactItem.getPhoneNumber(),
				CallFlowType.CALL_BACK);

			// The call flow type is recorded before this activity hands off and finishes.
			startCallBack(contactItem);
		}
		else if(hasDisplayedCallCharges)
		{
			startCallOut(contactItem);
		}
		else
		{
			showCallChargesDialog(contactItem);
		}
	}

	/**
	 * We start up the call back activity.
	 */
	private void startCallBack(final ContactItem contactItem)
	{
		final Intent callBackInitiatorIntent = new Intent(this, CallBackInitiatorActivity.class);
		callBackInitiatorIntent.putExtra("contact_item", contactItem);
		callBackInitiatorIntent.putExtra("analytics_category", analyticsCategory);
		startActivity(callBackInitiatorIntent);
		// Finishing removes this activity from the back stack, so back from the call back screen
		// does not return here.
		finish();
	}

	/**
	 * We start up the call out activity.
	 */
	private void startCallOut(final ContactItem contactItem)
	{
		// Only reached with isCallBack false in the shown code, so this always records CALL_OUT.
		ServiceFactory.getRingoCallLogService().logCall(contactItem.getPhoneNumber(),(
			!isCallBack?CallFlowType.CALL_OUT:CallFlowType.CALL_BACK));

		final Intent callOutInitiatorIntent = new Intent(this, CallOutInitiatorActivity.class);
		callOutInitiatorIntent.putExtra("contact_item", contactItem);
		callOutInitiatorIntent.putExtra("analytics_category", analyticsCategory);
		startActivity(callOutInitiatorIntent);
		finish();
	}

	/**
	 * This will display the "costs" dialog. When the user clicks okay, we display the call out
	 * activity.
	 */
	private void showCallChargesDialog(final ContactItem contactItem)
	{
		final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.call_charges)
			.setMessage(R.string.call_charges_warning).setPositiveButton(R.string.i_understand,
				(dialog, which) -> confirmCallCharges(contactItem, dialog, which))
			.setNegativeButton(R.string.cancel_call, (dialog, which) -> cancelDialog(dialog, which))
			.setOnCancelListener(dialog -> cancelCall(dialog)).show();
		UIUtils.tintDialog(alertDialog, getResources().getColor(R.color.theme_color));
		// A touch outside cancels the dialog, which runs the cancel listener and closes the
		// activity, the same as the back button.
		alertDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * If the user confirms that they understand the charges, we remember that the popup was shown,
	 * then we start the call out process.
	 */
	final void confirmCallCharges(final ContactItem contactItem, final DialogInterface dialog, final int which)
	{
		final KeyValueStore keyValueStore = KVStoreManager.getDefaultStore();
		// The flag is stored before the call out starts, so the dialog is not shown again even if
		// the call out screen fails to open.
		keyValueStore.putBoolean(HAS_DISPLAYED_FIRST_CALL_POPUP_KEY, true);
		startCallOut(contactItem);
	}

	/**
	 * This is just called when "cancel" is pressed and it will cancel the dialog.
	 */
	static void cancelDialog(final DialogInterface dialog, final int which)
	{
		// Cancel rather than dismiss, so the cancel listener runs and the activity finishes with
		// RESULT_CANCELED.
		dialog.cancel();
	}

	/**
	 * This is called when the dialog is cancelled, for example with the back button. We report the
	 * cancellation as the result and close the activity.
	 */
	private void cancelCall(final DialogInterface dialogInterface)
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
}
