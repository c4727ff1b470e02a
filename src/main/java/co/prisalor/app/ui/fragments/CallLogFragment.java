/*
 * Lists recent calls in a contacts-style list and starts a call when a row is picked. onCreateView
 * calls the base class's loadContacts, and createAdapterFuture supplies the adapter as an
 * already-completed future. onViewsReady subscribes to call-log changes, and the subscription
 * lasts until onDestroyView. The initial fill and every later update both go through
 * applyCallLogItems, which builds the single CallLogAdapter once and then replaces its contents.
 * The context options let the user toggle the favorite flag of a named single-contact call.
 */
package co.prisalor.app.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import co.prisalor.R;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.CallLogAdapter;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.ui.models.CallListItem;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.event.EventHandler;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays recent calls.
 */
public class CallLogFragment extends ContactsListFragment {
    private static final int MAX_ITEMS_IN_CALL_LOG = 20;
    static final String LOG_TAG = CallLogFragment.class.getSimpleName();

    private EventHandler<List<CallListItem>> callLogUpdateHandler;

    private ZeusService zeusService;
    private CallLogAdapter adapter;

    private volatile boolean isListRefreshInProgress = false;

    private long lastModifiedAt = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, parent, savedInstanceState);

        if (!getActivity().isFinishing()) {
            // zeusService is set only here, before loadContacts, because filling the list reads
            // the active country from its profile.
            zeusService = ServiceFactory.getZeusService();

            loadContacts();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the handler added in onViewsReady, so no update reaches a list whose views are
        // gone.
        ServiceFactory.getRingoCallLogService().ringoCallLogUpdatedEvent.removeHandler(callLogUpdateHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.getInstance().trackScreenView("recentContactsScreen");

        WiccaLogger.debug(LOG_TAG, "onResume");
        // adapter is null while the activity finishes, as no list was made.
        if (adapter != null ) {
            WiccaLogger.debug(LOG_TAG, "Resetting global state");
            adapter.clearContactTimes();
        }

        // The returned future is ignored here; the list is refilled.
        fillCallLog();
    }

    @Override
    public void onPause() {
        super.onPause();
        WiccaLogger.debug(LOG_TAG, "onPause");
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.recent_contacts_empty_view, parent, false);
    }

    @Override
    protected void onViewsReady() {
        super.onViewsReady();

        // The handler is built once the base class reports its views are ready, and hears every
        // change of the app's call log until the view is destroyed.
        callLogUpdateHandler = new EventHandler<List<CallListItem>>() {
            @Override
            public void onEvent(final List<CallListItem> items) {
                CallLogFragment.this.postCallLogUpdate(items);
            }
        };
        ServiceFactory.getRingoCallLogService().ringoCallLogUpdatedEvent.addHandler(callLogUpdateHandler);
    }

    private void postCallLogUpdate(final List callLogItems) {
        final FragmentActivity activity = getActivity();
        // A null activity means the fragment is detached, and the update is then dropped.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleCallLogUpdate(callLogItems);
                }
            });
        }
    }

    private void handleCallLogUpdate(final List callLogItems) {
        WiccaLogger.debug(LOG_TAG, "Call log update handler fired for {} items", callLogItems.size());
        // The list is replaced on the UI thread, which is also where fillCallLog changes the
        // adapter.
        applyCallLogItems(callLogItems, zeusService.getProfile().getActiveCountry());
    }

    @Override
    protected ListenableFuture<BaseAdapter> createAdapterFuture(String activeCountry) {
        // The country argument is ignored; fillCallLog reads the country from the profile itself.
        return fillCallLog();
    }

    /**
     * Fills the list with the call log as it is now; the adapter is made on the first call.
     */
    private ListenableFuture<BaseAdapter> fillCallLog() {
        applyCallLogItems(ServiceFactory.getRingoCallLogService().getCallListItems(), zeusService.getProfile().getActiveCountry());
        // The future is already complete, because the list is filled synchronously above.
        return Futures.immediateFuture(adapter);
    }

    private void applyCallLogItems(List<CallListItem> callLogItems, String activeCountry) {
        // The country counts only when the adapter is first built; later calls reuse that adapter
        // and its country.
        if (adapter == null) {
            adapter = new CallLogAdapter(getActivity(), activeCountry);
        }
        // Clearing before addAll makes each call a full replacement, so items appear only once
        // even when the same list is applied twice.
        adapter.clear();
        adapter.addAll(callLogItems);
    }

    protected Call getCallAt(int position){
        // ListView positions count header rows, so the header count is subtracted; with one
        // header, position 3 maps to adapter item 2.
        return adapter.getItem(position - contactsListView.getHeaderViewsCount()).getCall();
    }

    /**
     * Handler when contact in {@link android.widget.ListView} is selected.
     */
    @Override
    protected void onContactSelected(int position) {
        final Call call = this.getCallAt(position);
        WiccaLogger.debug(LOG_TAG, "clicked at position:" + position + " " + call.toString());
        startCall(call);
    }

    @Override
    public long getListType() {
        return 1L;
    }

    @Override
    protected ContextOptions getContextOptions(int position) {
        ContextOptions contextOptions = new ContextOptions();
        Call call = this.getCallAt(position);
        final List<Contact> contacts = call.getContacts();
        // Only a call with exactly one contact that has a name gets the favorite option; group
        // calls and unnamed numbers get an empty option set.
        if (contacts.size() == 1 && !TextUtils.isEmpty(contacts.get(0).getName())) {
            final Contact contact = contacts.get(0);
            final boolean favorite = contact.isFavorite();

            // The label reflects the state when the menu is built, and the same captured value is
            // passed to updateFavorite.
            final String favoriteText = favorite ? getString(R.string.remove_from_favorites) : getString(R.string.add_to_favorites);
            contextOptions.addOption(favoriteText, new IContextAction() {
                @Override
                public void execute(int position) {
                    CallLogFragment.this.updateFavorite(contact, favorite, position);
                }
            });
        }
        return contextOptions;
    }


    final void updateFavorite(final Contact contact, final boolean favorite, int position) {
        final ContactsStore contactsStore = ModuleFactory.getContactsStore();
        // The contact object is changed before the store call, and is set back if the store
        // reports an error.
        contact.setFavorite(!favorite);

        final List<Contact> contactList = new ArrayList<>();
        contactList.add(contact);
        // The store receives a one-element list that holds the already toggled contact.
        contactsStore.insertContacts(contactList, new ICallback<Void, Void>() {

            @Override
            public void onError(final Void unused) {
                WiccaLogger.debug(LOG_TAG, "Failed update for favorite");
                contact.setFavorite(favorite);
            }

            @Override
            public void onSuccess(final Void unused) {
                // The message is picked from the state before the toggle.
                WiccaLogger.debug(LOG_TAG, "Succesful update for favorite");
                // For example, if favorite is false, the contact has just been made a favorite,
                // which gives contact_favorited.
                final int message = !favorite ? R.string.contact_favorited : R.string.contact_unfavorited;

                final FragmentActivity activity = getActivity();
                // The callback can outlive the fragment's attachment, so the toast is skipped when
                // no activity is attached.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(activity, message);
                        }
                    });
                }
            }
        });
    }

    private static void showToast(FragmentActivity activity, int message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getContactName(int position) {
        Call call = this.getCallAt(position);
        final List<Contact> callContacts = call.getContacts();
        String name;
        // A single contact shows its name, or its formatted saved number when the name is empty;
        // zero or several contacts show the call_options text.
        if(callContacts.size() == 1) {
            Contact contact = callContacts.get(0);
            name = !TextUtils.isEmpty(contact.getName()) ? contact.getName() : contact.getSavedNumber().getFormattedNumber();
        } else {
            name = getString(R.string.call_options);
        }
        return name;
    }
}
