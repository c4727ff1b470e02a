/*
 * Shows the user's recent contacts in the shared contacts list. Above the list sits one header: a
 * coach mark naming the most recent contact, until the user closes it, and the invite-friends view
 * after that. A boolean in shared preferences decides which header is shown. Contacts are read
 * synchronously from the recent contacts service and wrapped in an already completed future, and
 * the list adapter is built from that list. While the fragment is resumed, an update event from
 * the service reloads the contacts and rebuilds the header.
 */
package co.prisalor.app.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.RecentContactsService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.adapters.ContactsListAdapter;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.event.EventHandler;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public class RecentContactsListFragment extends ContactsListFragment {

    /**
     * Preference key that is set to true once the user closes the coach mark. It is read with a
     * default of false, so the coach mark shows until the user closes it.
     */
    public static final String CALL_INFO_VISITED_KEY = "CALL_INFO_VISITED";

    private final static String LOG_TAG = RecentContactsListFragment.class.getSimpleName();

    private View _feedbackCoachMarkView;

    private TextView _feedbackCoachMarkHeadingView;

    private EventHandler<Void> _recentContactsUpdateEventHandler;

    public RecentContactsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated against the list so it gets list layout params, but it is not
        // attached. updateHeaderView adds it as a header later.
        _feedbackCoachMarkView = inflater.inflate(R.layout.more_info_popup, contactsListView, false);

        _feedbackCoachMarkHeadingView = (TextView) _feedbackCoachMarkView.findViewById(R.id.coachmark_heading);

        View closeIcon = _feedbackCoachMarkView.findViewById(R.id.close_btn);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must be the same preference file name that updateHeaderView reads, or
                // closing the coach mark would never switch the header.
                String sharedPrefName = "co.prisalor.app.ui.activities.ContactsListActivity";
                SharedPreferences preferences = getActivity().getSharedPreferences(sharedPrefName, 0);
                preferences.edit().putBoolean(CALL_INFO_VISITED_KEY, true).apply();
                // apply writes to disk in the background but updates the in-memory preferences at
                // once. So the read in updateHeaderView already sees true, and the header swaps
                // immediately.
                updateHeaderView();
            }
        });
        // loadContacts also calls updateHeaderView, so the header is chosen as soon as the list is
        // first loaded.
        loadContacts();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        RecentContactsService recentContactsService = ServiceFactory.getRecentContactsService();
        // The handler is only registered while the fragment is resumed, so updates that come in
        // while it is paused do not refresh the list. onViewsReady must have run before this
        // line, or a null handler gets registered.
        recentContactsService.recentContactsUpdatedEvent.addHandler(_recentContactsUpdateEventHandler);
    }

    @Override
    public void onPause() {
        super.onPause();
        RecentContactsService recentContactsService = ServiceFactory.getRecentContactsService();
        // Removes the same handler instance that onResume added, so one pause and resume cycle
        // leaves exactly one registration.
        recentContactsService.recentContactsUpdatedEvent.removeHandler(_recentContactsUpdateEventHandler);
    }

    /**
     * Reads the recent contacts synchronously and returns them as a completed future, so callers
     * can take the value with Futures.getUnchecked without blocking.
     */
    protected ListenableFuture<List<Contact>> setupContacts() {
        WiccaLogger.logD(LOG_TAG, "Setting up contacts");
        List<Contact> contacts = ServiceFactory.getRecentContactsService().getRecentContacts();
        return Futures.<List<Contact>>immediateFuture(contacts);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.recent_contacts_empty_view, container, false);
        return root;
    }

    @Override
    protected void onViewsReady() {
        super.onViewsReady();

        _recentContactsUpdateEventHandler = new EventHandler<Void>() {
            @Override
            public void onEvent(Void result) {
                setupContacts();
                refreshListView();
            }
        };
    }

    @Override
    protected ListenableFuture<BaseAdapter> createAdapterFuture(String userIsoCountry) {
        // getUnchecked returns at once here because setupContacts never returns an unfinished
        // future.
        ContactsListAdapter contactsListAdapter = new ContactsListAdapter(getActivity(), R.layout.contact_item, Futures.getUnchecked(setupContacts()), userIsoCountry);
        contactsListAdapter.setRecents(true);
        return Futures.<BaseAdapter>immediateFuture(contactsListAdapter);
    }

    protected void refreshListView() {
        // loadContacts already updates the header once. The posted call updates it again after
        // work already queued on the list has run.
        loadContacts();

        // Update the coach mark header after each refresh; posted so it runs on the
        // list view's UI thread.
        contactsListView.post(new Runnable() {

            @Override
            public void run() {
                updateHeaderView();
            }
        });
    }

    @Override
    protected void loadContacts() {
        super.loadContacts();
        updateHeaderView();
    }

    final void updateHeaderView() {
        // Both header views are removed before one is added again, so the list never
        // holds a header twice.

        String sharedPrefName = "co.prisalor.app.ui.activities.ContactsListActivity";
        // With the default of false, a fresh install shows the coach mark.
        boolean callInfoVisited = getActivity().getSharedPreferences(sharedPrefName, 0).getBoolean(CALL_INFO_VISITED_KEY, false);

        // The invite-friends header is added with the one-argument overload, so it stays
        // selectable. The coach mark is added as not selectable, so tapping it is not handled as a
        // list item.
        if (callInfoVisited) {
            contactsListView.removeHeaderView(_feedbackCoachMarkView);
            contactsListView.removeHeaderView(inviteFriendsView);
            contactsListView.addHeaderView(inviteFriendsView);
            // The cast relies on the list's adapter already being wrapped for headers when this
            // runs, which is why the header is added before the adapter is read.
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) contactsListView.getAdapter();
            BaseAdapter wrappedAdapter = (BaseAdapter) headerViewListAdapter.getWrappedAdapter();
            // in case the view in the list header changed, the underlying adapter might be out of date
            wrappedAdapter.notifyDataSetChanged();
        }
        else {
            contactsListView.removeHeaderView(inviteFriendsView);
            contactsListView.removeHeaderView(_feedbackCoachMarkView);
            contactsListView.addHeaderView(_feedbackCoachMarkView, null, false);
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) contactsListView.getAdapter();
            ListAdapter wrappedAdapter = headerViewListAdapter.getWrappedAdapter();
            // in case the view in the list header changed, the underlying adapter might be out of date
            ((BaseAdapter)wrappedAdapter).notifyDataSetChanged();
            // On an empty list the heading text is left unchanged.
            if (wrappedAdapter.getCount() > 0) {
                // wrappedAdapter[0] is the most recent contact
                Contact contact = (Contact) wrappedAdapter.getItem(0);
                // An unsaved contact has no name to show, so the full saved number fills the
                // name_or_number placeholder instead. A saved contact contributes its name.
                String s = contact instanceof RecentContactsService.UnsavedContact? contact.getSavedNumber().getFullNumber() : contact.getName();
                String heading = TaggerString
                        .from(getString(R.string.feedback_suggestion_heading))
                        .with("name_or_number", s)
                        .format();
                _feedbackCoachMarkHeadingView.setText(heading);
            }
        }

    }

    @Override
    public long getListType() {
        return 1L;
    }

    @Override
    protected void onContactSelected(int position) {
        // getItemAtPosition goes through the header-wrapping adapter, so the position counts the
        // header row and still maps to the tapped contact.
        Contact contact = (Contact) contactsListView.getItemAtPosition(position);
        startCall(new Call.CallBuilder().addContact(contact).build());
    }

    @Override
    protected ContextOptions getContextOptions(int position) {
        return new ContextOptions();
    }

    @Override
    protected String getContactName(int position) {
        Contact contact = (Contact) contactsListView.getItemAtPosition(position);
        // Falls back to the formatted saved number when the contact has no name.
        return contact.getName() != null ? contact.getName() : contact.getSavedNumber().getFormattedNumber();
    }
}
