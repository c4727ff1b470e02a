/*
 * Base fragment for contact lists: it inflates the phonebook layout, adds an optional
 * active-number banner and an invite row as list headers, and leaves the list content to
 * subclasses. A subclass supplies the empty view, a future for the adapter, contact names, context
 * options and the action for a tapped row. loadContacts must be called to wire the list listeners
 * and to install the adapter once the future completes. Long taps open a dialog built from
 * ContextOptions, whose labels and actions pair up by index. startCall either asks to enable
 * domestic calling for the active country or hands the call to CallInitiatorActivity.
 */
package co.prisalor.app.ui.fragments;

import android.animation.LayoutTransition;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.activities.InviteForFreeCreditActivity;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.utils.ResourceUtils;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;

/**
 * onCreateView never calls loadContacts, so list listeners and the adapter appear only after a
 * subclass calls it.
 */
public abstract class ContactsListFragment extends Fragment {

    /**
     * Longest contact name shown in the long-tap dialog title before truncateName cuts it and
     * appends an ellipsis.
     */
    public static final int CONTACT_NAME_TRUNCATE_LENGTH = 25;

    /**
     * Log tag
     */
    private static final String LOG_TAG = ContactsListFragment.class.getSimpleName();
    /**
     * Invite friends header item of the list
     */
    protected View inviteFriendsView;
    /**
     * Package-visible so the ViewInjector can assign it; stays null until onCreateView binds the
     * banner.
     */
    ImageView activeCountryFlag;
    TextView activeNumberTextView;
    /**
     * Contacts view
     */
    protected ListView contactsListView;

    /**
     * Inflated with the list as parent but not attached; it becomes a header only when the active
     * and primary numbers differ.
     */
    private View activeNumberBannerView;
    /**
     * Added to the root layout in onCreateView, but registered with the list only after an adapter
     * arrives.
     */
    private View emptyView;
    /**
     * Gets a fresh LayoutTransition on every resume.
     */
    private LinearLayout drawerLayout;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated even when the activity is finishing, so a view is always returned; the rest of
        // the setup is skipped in that case.
        ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.phonebook_fragment, container, false);

        if (!getActivity().isFinishing()) {
            contactsListView = (ListView) mainView.findViewById(R.id.contact_list_view);
            drawerLayout = (LinearLayout) mainView.findViewById(R.id.drawer_layout);
            activeNumberBannerView = inflater.inflate(R.layout.active_number_banner, contactsListView, false);
            // Fills activeCountryFlag and activeNumberTextView from the banner; setupHeaderViews
            // reads both, so this binding must come first.
            ButterKnife.inject(this, activeNumberBannerView);
            emptyView = createEmptyView(inflater, container);
            mainView.addView(emptyView);
            inviteFriendsView = inflater.inflate(R.layout.invite_friends_item, contactsListView, false);

            // Headers go in before loadContacts sets any adapter.
            setupHeaderViews();
            // Subclass hook, run after the headers exist and before the options menu and the
            // roaming warning are set up.
            onViewsReady();

            setHasOptionsMenu(true);

            showCallInterceptionWarning();
        }

        return mainView;
    }

    /**
     * Lets setupHeaderViews run again without stacking duplicate headers; removing a view that is
     * not currently a header leaves the list unchanged.
     */
    private void removeHeaderViews() {
        if (activeNumberBannerView != null) {
            contactsListView.removeHeaderView(activeNumberBannerView);
        }
        if (inviteFriendsView != null) {
            contactsListView.removeHeaderView(inviteFriendsView);
        }
    }

    private void setupHeaderViews() {
        removeHeaderViews();
        UserProfile profile = ServiceFactory.getZeusService().getProfile();
        // Show the active number banner when the active number differs from the primary one
        if (!profile.getActiveNumber().equals(profile.getPrimaryNumber())) {
            activeCountryFlag.setImageResource(ResourceUtils.getCountryFlagResId(profile.getActiveCountry(), getActivity()));
            // Dashes become spaces, so a formatted number such as 415-555-0100 shows as 415 555
            // 0100.
            activeNumberTextView.setText(profile.getActiveNumber().getFormattedNumber().replace('-', ' '));
            // Added as non-selectable with no data, so taps on the banner never reach the item
            // click listener.
            contactsListView.addHeaderView(activeNumberBannerView, null, false);
        }
        // The invite header is always added, and it is added after the banner, so it sits at list
        // position 0 without the banner or 1 with it.
        contactsListView.addHeaderView(inviteFriendsView);

        // Setup listener for the invite friends item in the list
        inviteFriendsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClick(view);
            }
        });
    }

    private void onInviteClick(View v) {
        startActivity(new Intent(getActivity(), InviteForFreeCreditActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing and then setting replaces whatever transition the drawer had with a new one on
        // each resume.
        drawerLayout.setLayoutTransition(null);
        drawerLayout.setLayoutTransition(new LayoutTransition());
    }

    /**
     * Forwards a click on a list item to {@link #onContactSelected(int)}.
     */
    final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes straight from the ListView, so it counts the one or two header rows;
        // onContactSelected receives it unadjusted.
        onContactSelected(position);
    }

    /**
     * Sets the list listeners and loads the list adapter asynchronously.
     */
    protected void loadContacts() {
        // Set click listener
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactsListFragment.this.onItemClick(parent, view, position, id);
            }
        });

        // Set long click listener for showing the context options
        contactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                return ContactsListFragment.this.onItemLongClick(adapterView, view, position, id);
            }
        });

        // The active country is read once here, so the adapter reflects the country at load time.
        String userIso = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        Futures.addCallback(createAdapterFuture(userIso), new FutureCallback<BaseAdapter>() {
            @Override
            public void onSuccess(BaseAdapter result) {
                // Runs on ExecutorUtils.ui, the executor passed below, because it touches the list
                // view.
                contactsListView.setAdapter(result);
                // ListView shows its empty view whenever it has no adapter, so setting it only now
                // keeps the empty state hidden while loading.
                contactsListView.setEmptyView(emptyView);
            }

            @Override
            public void onFailure(Throwable t) {
                // On failure the list keeps no adapter and no empty view; the error is only
                // logged.
                WiccaLogger.debug(LOG_TAG, "Exception while creating adapter: " + t);
            }
        }, ExecutorUtils.ui);
    }


    /**
     * Returns the list type of this fragment
     *
     * @return
     */
    public abstract long getListType();

    protected abstract View createEmptyView(LayoutInflater inflater, ViewGroup container);

    /**
     * Receives the active country ISO code; the future's result becomes the list adapter in
     * loadContacts.
     */
    protected abstract ListenableFuture<BaseAdapter> createAdapterFuture(String isoCountry);

    /**
     * Gets the raw list position, with header rows included.
     */
    protected abstract void onContactSelected(int position);

    /**
     * Builds the long-tap options for that raw position; labels and actions must line up by index.
     */
    protected abstract ContextOptions getContextOptions(int position);

    final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // showContextMenu always returns true, so every long tap is consumed.
        return showContextMenu(position);
    }

    /**
     * Called after views are ready
     */
    protected void onViewsReady() {

    }

    /**
     * Shown at most once: only while the roaming service reports international roaming and its
     * shown flag is false, and the flag is set right after the dialog appears.
     */
    private void showCallInterceptionWarning() {

        RoamingWarnService roamingService = ServiceFactory.getRoamingWarnService();
        if (roamingService.isRoamingInternationally() && !roamingService.isWarningShownOnce()) {

            // Both interception preferences are switched back on before the user is told about it.
            resetUserPreferences();

            AlertDialog warningDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.call_interception_turnoff_title)
                    .setMessage(R.string.call_interception_turnoff)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialog(dialog, which);
                        }
                    }).show();

            UIUtils.tintDialog(warningDialog, this.getResources().getColor(
                    R.color.theme_color));
            // Marks the warning as shown, so the check fails on later views.
            roamingService.setWarningShownOnce(true);
        }

    }

    static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void resetUserPreferences() {
        UserPreferenceService preferenceService = ServiceFactory.getUserPreferenceService();
        preferenceService.setCallInterceptEnabled(true, false);
        preferenceService.setLocalCallInterceptEnabled(true, false);
    }

    /**
     * A call counts as local when it has more than one contact, or when its only contact's saved
     * number resolves to the active country. A local call needs domestic calling or roaming mode.
     * Example: with userIso US, a single US number, domestic off and roaming off, the dialog
     * appears; a single GB number goes straight to the call screen.
     */
    protected void startCall(final Call call) {
        final String userIso = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        boolean domesticEnabled = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(userIso);

        // Contact 0 is read whenever the size is not above one, so the call must hold at least one
        // contact.
        boolean isLocalCall = (call.getContacts().size() > 1) ||
                PhoneNumberBoilingUtils.getRegionCode(call.getContacts().get(0).getSavedNumber(), userIso).equals(userIso);

        boolean roamingModeEnabled = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();

        WiccaLogger.debug(LOG_TAG, "domesticEnabled: {}, localCall:{}, roamingModeEnabled:{} ", domesticEnabled, isLocalCall, roamingModeEnabled);

        if (isLocalCall && !domesticEnabled && !roamingModeEnabled) {

            // Group calls get an empty name in the message; a single contact gets its name, or its
            // formatted number when the name is empty.
            String contactName = "";
            if (call.getContacts().size() == 1) {
                contactName = call.getContacts().get(0).getName();
                if (TextUtils.isEmpty(contactName)) {
                    contactName = call.getContacts().get(0).getSavedNumber().getFormattedNumber();
                }
            }

            new AlertDialog.Builder(getActivity()).setTitle(R.string.enable_local_calls_dialog_title).
                    setMessage(String.format(getResources().getString(R.string.enable_local_calls_dialog_message), contactName)).
                    setPositiveButton(R.string.enable_local_calls_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ServiceFactory.getUserPreferenceService().setDomesticCallingEnabled(userIso, true);
                            dialogInterface.dismiss();
                            // Re-enters startCall after saving the preference for this country, so
                            // the checks run again with the new setting.
                            startCall(call);
                        }
                    }).
                    setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            //do nothing
                        }
                    }).show();
        } else {
            Intent intent = new Intent(getActivity(), CallInitiatorActivity.class);
            // The Call travels as an intent extra for CallInitiatorActivity to read under the key
            // call_item.
            intent.putExtra("call_item", call);
            // The source label follows the concrete subclass: favorites, recents, or contacts_list
            // for any other.
            intent.putExtra("source", (this instanceof FavouriteContactsListFragment) ? "favorites" : (this instanceof CallLogFragment) ? "recents" : "contacts_list");
            startActivity(intent);
        }

    }

    /**
     * i is the raw list position that was long-tapped; it is captured for the option click
     * handler.
     */
    private boolean showContextMenu(final int i) {
        WiccaLogger.debug(LOG_TAG, "Long tap on position: " + i);

        // Get the context options and show them
        final ContextOptions options = getContextOptions(i);
        // Create a custom title
        TextView title = new TextView(getActivity());
        title.setText(truncateName(getContactName(i)));
        title.setBackgroundColor(0xFFF2F2F2);
        title.setTextColor(0xFF333333);
        title.setTextSize(20);
        // 20 dp converted to pixels for the current screen density, used on all four sides.
        int padding = dpToPx(20);
        title.setPadding(padding, padding, padding, padding);
        // Make listview with options
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.contact_context_item, options.options);
        LinearLayout contextDialog = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.contact_context_dialog, null, false);
        ListView optionsListView = (ListView) contextDialog.findViewById(R.id.list_view);

        optionsListView.setAdapter(adapter);
        // Show a simple alert dialog
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(title)
                .setView(contextDialog)
                .create();

        // Set after create() so that the handler can reach and dismiss the dialog.
        optionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onContextOptionClick(options, i, dialog, adapterView, view, position, id);
            }
        });
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
        dialog.show();

        // Returning true consumes the long press, so the list does not also treat it as a click.
        return true;
    }

    /**
     * position indexes both parallel lists, and i is the long-tapped row passed to the action. The
     * dialog closes only after the action returns.
     */
    static void onContextOptionClick(ContextOptions options, int i, AlertDialog dialog, AdapterView<?> adapterView, View view, int position, long l) {
        options.actions.get(position).execute(i);
        dialog.dismiss();
    }

    /**
     * Return the name of the contact just like on the Phonebook on this position
     *
     * @param i
     * @return
     */
    protected abstract String getContactName(int i);

    /**
     * Example: a 30-character name becomes its first 25 characters plus an ellipsis, 26 characters
     * in all; names of 25 or fewer pass unchanged.
     */
    private String truncateName(String name) {
        if (name.length() > CONTACT_NAME_TRUNCATE_LENGTH) {
            return name.substring(0, CONTACT_NAME_TRUNCATE_LENGTH) + "\u2026";
        }
        return name;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 20 dp at density 1.5 gives 30.5,
     * which becomes 30, and at density 2.0 gives 40.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Class for handling context item options
     */
    protected class ContextOptions {
        /**
         * List of context options
         */
        List<CharSequence> options;
        /**
         * List of context actions. Each at a specific index matching the option with the same index
         */
        List<IContextAction> actions;

        /**
         * Starts with two empty lists; addOption fills them in step.
         */
        public ContextOptions() {
            options = new ArrayList<CharSequence>();
            actions = new ArrayList<IContextAction>();
        }

        public ContextOptions(String[] options, IContextAction[] actions) {
            // junit Assert throws AssertionFailedError when the lengths differ, so a mismatched
            // pair never gets built.
            Assert.assertEquals(options.length, actions.length);
            this.options = new ArrayList<CharSequence>();
            this.options.addAll(Arrays.asList(options));
            this.actions = new ArrayList<IContextAction>();
            this.actions.addAll(Arrays.asList(actions));
        }

        /**
         * Appending to both lists together keeps each label at the same index as its action.
         */
        public void addOption(String option, IContextAction action) {
            this.options.add(option);
            this.actions.add(action);
        }
    }

    /**
     * Interface for executing something in a context option
     */
    protected interface IContextAction {
        /**
         * index is the list row that was long-tapped, not the option's position in the dialog.
         */
        void execute(int index);
    }
}
