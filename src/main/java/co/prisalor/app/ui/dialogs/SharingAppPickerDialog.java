/*
 * Shows a dialog that lists the sharing apps named in its arguments and reports the user's choice
 * to a host. The host is the activity or, failing that, the parent fragment implementing
 * IInviteAppInvoke. It is looked up at each click or cancel rather than stored. Picking an app
 * notifies the host, logs an analytics event for every app except SMS, and dismisses the dialog.
 * Cancelling reports onInviteCancelled instead.
 */
package co.prisalor.app.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.ui.ShareAppInfo;
import co.prisalor.app.ui.adapters.InviteViaAppsListAdapter;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharingAppPickerDialog extends CustomFragmentDialog {
	private static final String LOG_TAG = SharingAppPickerDialog.class.getSimpleName();

	public static final String BODY = "body";
	public static final String TITLE = "title";
	public static final String APPS_LIST = "apps_list";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set in onCreate, before the dialog is built; STYLE_NO_TITLE drops
		// the frame's title because the inflated layout carries its own title view.
		setStyle(STYLE_NO_TITLE, R.style.dialogStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setTouchOutsideCancelable(true);

		View dialogView = inflater.inflate(R.layout.invite_friends_dialog, container, false);

		final TextView description = (TextView) dialogView
				.findViewById(R.id.invite_app_picker_body);
		TextView title = (TextView) dialogView.findViewById(R.id.invite_app_picker_title);

		// The BODY argument is parsed as HTML, so it may carry markup, while TITLE is set as plain
		// text.
		description.setText(Html.fromHtml(getArguments().getString(BODY)));
		title.setText(getArguments().getString(TITLE));

		ListView listView = (ListView) dialogView.findViewById(R.id.list_view);
		// The parsed, sorted list becomes the adapter's data, so click positions map straight to
		// adapter items with no header offset.
		final List<ShareAppInfo> apps = loadSharedApps();
		listView.setAdapter(new InviteViaAppsListAdapter(getActivity(), apps));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
				onItemClicked(parent, view, position, id);
			}
		});

		return dialogView;
	}

	/**
	 * The host is notified first, then analytics runs, then the dialog closes. A dismiss() here
	 * does not trigger onCancel, so a selection never also reports onInviteCancelled.
	 */
	final void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		InviteViaAppsListAdapter adapter = (InviteViaAppsListAdapter) parent.getAdapter();
		ShareAppInfo selectedApp = adapter.getItem(position);
		getInviteHost().onAppSelected(selectedApp, isP2P());

		if (selectedApp != ShareAppInfo.SMS) {
			AnalyticsEvent analyticsEvent = new AnalyticsEvent("invite_initiated")
					.addAnalyticsParameter("type", selectedApp.medium.getKey());
			MedusaAnalyticsTracker.getInstance()
					.enqueueEvent(analyticsEvent);
		}

		dismiss();
	}

	public static interface IInviteAppInvoke {
		public void onAppSelected(ShareAppInfo appInfo, boolean isP2PEnabled);
		public void onInviteCancelled();
	}

	/**
	 * Checks the activity first, so an activity implementing the interface wins over a parent
	 * fragment. If neither implements it, the call throws at click or cancel time, not when the
	 * dialog is shown.
	 */
	private IInviteAppInvoke getInviteHost() {
		FragmentActivity activity = getActivity();
		IInviteAppInvoke inviteInvoker;
		if (activity instanceof IInviteAppInvoke) {
			inviteInvoker = (IInviteAppInvoke) activity;
		} else {
			Fragment fragment = getParentFragment();
			if (fragment instanceof IInviteAppInvoke) {
				inviteInvoker = (IInviteAppInvoke) fragment;
			} else {
				throw new RuntimeException("Activity or ParentFragment should implement IInviteAppInvoke");
			}
		}
		return inviteInvoker;
	}

	private List<ShareAppInfo> loadSharedApps() {
		// APPS_LIST must be present: each string must name a ShareAppInfo value for valueOf to
		// resolve.
		List<String> appNames = getArguments().getStringArrayList(APPS_LIST);

		List<ShareAppInfo> shareApps = new ArrayList<>();
		for (String appName : appNames) {
			shareApps.add(ShareAppInfo.valueOf(appName));
		}
		// Display order follows ShareAppInfo's natural ordering, not the order of the names passed
		// in.
		Collections.sort(shareApps);

		return shareApps;
	}

	private boolean isP2P() {
		// A missing "isP2P" argument reads as false.
		return getArguments().getBoolean("isP2P");
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		getInviteHost().onInviteCancelled();
	}
}
