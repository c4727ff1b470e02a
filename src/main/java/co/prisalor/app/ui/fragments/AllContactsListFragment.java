/*
 * Shows the user's contacts for the active country in a list, reloading them on resume and
 * whenever the contacts store raises its update event. A reload picks one of two store queries
 * from country settings and wraps the result in a province filter. It then swaps that cursor into
 * one reused ContactsCursorAdapter on the UI thread. The store event handler is added in onResume
 * and removed in onPause, so events are only handled while the fragment is in the foreground. Taps
 * start a one-contact call, and the context menu toggles favorites. On the third counted visit, an
 * overlay activity is launched pointing at a contact avatar.
 */
package co.prisalor.app.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import co.prisalor.R;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.AllContactsOverlayActivity;
import co.prisalor.app.ui.adapters.ContactsCursorAdapter;
import co.prisalor.app.ui.models.Call;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.FilteredCursor;
import co.prisalor.app.utils.province_data.ProvinceCheckService;
import co.prisalor.app.utils.province_data.ProvinceChecker;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.ChangedContacts;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.event.EventHandler;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;

public class AllContactsListFragment extends ContactsListFragment {
    static final String LOG_TAG = AllContactsListFragment.class.getSimpleName();

    /**
     * Key in the default key-value store for how many times setupHeaderViews got past its guards.
     * The overlay is launched when the value read is 2.
     */
    private static final String NUMBER_OF_TIMES_THE_VIEW_IS_SEEN = "ALL_CONTACTS_VIEW_SEEN_COUNT";

    /**
     * Created once in createAdapterFuture and reused afterwards. While it is still null,
     * reloadContacts closes new cursors instead of swapping them in.
     */
    ContactsCursorAdapter adapter;

    /**
     * When false, setupHeaderViews returns at once: the visit count is not incremented and no
     * overlay is shown.
     */
    protected boolean showsTimeSuggestion = true;

    /**
     * Held in a field so onPause removes the very object onResume added; a fresh handler per
     * resume could not be removed and would pile up.
     */
    private final EventHandler<List<ChangedContacts>> contactStoreUpdateEventHandler =
            new EventHandler<List<ChangedContacts>>() {
                @Override
                public void onEvent(List<ChangedContacts> changedContacts) {
                    onContactsChanged(changedContacts);
                }
            };

    /**
     * The change list is ignored; any change reloads the whole cursor.
     */
    private void onContactsChanged(List<ChangedContacts> changedContacts) {
        reloadContacts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WiccaLogger.debug(LOG_TAG, "onCreateView");
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (!getActivity().isFinishing()) {
            // If we are finishing, don't load the contacts cursor.
            loadContacts();
        }
        return view;
    }

    protected Contact getContactAt(int position) {
        // List positions include header rows, so they are shifted into adapter positions; with one
        // header, list position 3 is adapter item 2.
        int listAdapterPosition = position - this.contactsListView.getHeaderViewsCount();
        return (Contact) this.adapter.getItem(listAdapterPosition);
    }

    @Override
    public long getListType() {
        return 2L;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the hint makes a pending delayed setupHeaderViews return early if it fires
        // after the pause.
        setUserVisibleHint(false);
        ModuleFactory.getContactsStore().contactStoreUpdateEvent.removeHandler(contactStoreUpdateEventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.getInstance().trackScreenView("allContactsScreen");
        setUserVisibleHint(true);
        // Store events are not received while paused, so this reload picks up changes made
        // meanwhile before the handler is re-added.
        reloadContacts();
        ModuleFactory.getContactsStore().contactStoreUpdateEvent.addHandler(contactStoreUpdateEventHandler);

        if (adapter != null) {
            adapter.clearContactTimes();
        }

        // Waits 300 ms on the main thread so the list can lay out its rows before avatar positions
        // are read. If it still has no children, setupHeaderViews returns without counting the
        // visit.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                setupHeaderViews();
            }
        }, 300);
    }

    protected ListenableFuture<Cursor> loadContactsCursor(String isoCountry,
                                                          ContactsStore contactStore) {
        boolean domesticCallingEnabled = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(isoCountry);

        boolean configEnabled = ServiceFactory.getConfigService().isEnabledFor(isoCountry);
        boolean roamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();

        ListenableFuture<Cursor> contactsCursorFuture;
        // Every contact row is queried only when domestic calling is enabled for this country and
        // either the config or roaming mode enables it. Otherwise only rows for the country are
        // queried.
        if (domesticCallingEnabled && (configEnabled || roamingMode)) {
            // Turns the callback-style query into a ListenableFuture, so both branches give
            // reloadContacts the same type. For example, domestic calling on, config off and
            // roaming on takes this branch; domestic calling off takes the per-country query
            // whatever the other two flags are. The future is completed only from onSuccess.
            final SettableFuture<Cursor> settableFuture = SettableFuture.create();
            contactsCursorFuture = settableFuture;
            contactStore.queryAllContactRows(new ICallback<Cursor, Void>() {
                @Override
                public void onSuccess(Cursor value) {
                    settableFuture.set(value);
                }
            });
        } else {
            contactsCursorFuture = contactStore.queryContactRows(isoCountry);
        }
        return contactsCursorFuture;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater, ViewGroup parent) {
        View emptyView;
        emptyView = inflater.inflate(R.layout.all_contacts_empty_view, parent, false);
        TextView emptyInfo = (TextView) emptyView.findViewById(R.id.empty_contacts_info);
        emptyInfo.setText(getString(R.string.emptyRosterInfo));

        return emptyView;
    }

    @Override
    protected void onContactSelected(int position) {
        Contact contact = getContactAt(position);
        WiccaLogger.debug(LOG_TAG, "Selected contact:" + contact);

        Call call = new Call.CallBuilder()
                .addContact(contact)
                .build();
        startCall(call);
    }

    @Override
    protected ListenableFuture<BaseAdapter> createAdapterFuture(String isoCountry) {
        // The adapter starts with a null cursor; reloads later supply one through changeCursor.
        if (adapter == null) {
            adapter = new ContactsCursorAdapter(getActivity(), R.layout.contact_item, null, true, isoCountry);
        }
        // Runs on every call, so a reused adapter follows a change of country.
        adapter.setUserIsoCountry(isoCountry);

        // Nothing is loaded asynchronously here, so an already completed future is returned.
        return Futures.immediateFuture(((BaseAdapter) adapter));
    }

    protected Cursor filterCursor(Cursor cursor, final String isoCountry) {
        // The wrapper asks accept once per row's phone number to decide whether the row is kept.
        return new FilteredCursor(cursor) {
            @Override
            protected boolean accept(PhoneNumber phoneNumber) {
                // A ProvinceCheckService is looked up for every row the cursor tests. The numbers
                // kept are those the app calls, out of the user's province, as the dialer's are.
                ProvinceChecker provinceCheckService = ProvinceCheckService.forCountry
                        (getActivity(), isoCountry);

                return provinceCheckService.isOutOfProvince(phoneNumber);
            }
        };
    }

    protected void reloadContacts() {
        // The country is read once per reload and captured, so the query and the filter use the
        // same value.
        final String isoCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        Futures.addCallback(loadContactsCursor(isoCountry, ModuleFactory.getContactsStore()), new
                FutureCallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor contactsCursor) {
                        // Logs the unfiltered count; the next log shows how many rows survived the
                        // province filter.
                        WiccaLogger.debug(LOG_TAG, "Native cursor count: {}", contactsCursor.getCount());
                        final Cursor filteredCursor = filterCursor(contactsCursor, isoCountry);

                        WiccaLogger.debug(LOG_TAG, "Found cursor with {} contacts",
                                filteredCursor.getCount());
                        final Activity activity = getActivity();
                        // The filtered cursor is only handed on while the activity is alive and
                        // the adapter exists; otherwise nothing would own it, so it is closed
                        // here.
                        if (activity != null && !activity.isFinishing() && adapter != null) {
                            // The future's callback can run on whichever thread completed it, so
                            // the adapter change is posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swapCursor(filteredCursor);
                                }
                            });
                        } else {
                            filteredCursor.close();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // On failure the list keeps whatever cursor it already had.
                        WiccaLogger.debug(LOG_TAG, "Failed to load contacts cursor: {}", throwable);
                    }

                    void swapCursor(Cursor cursor) {
                        adapter.changeCursor(cursor);
                    }
                });
    }

    final void setupHeaderViews() {
        if (!this.showsTimeSuggestion || !getUserVisibleHint() || contactsListView == null ||
                contactsListView.getChildCount() <= 0) {
            return;
        }

        // The count is read and then incremented on every pass through the guards. Reads of 0 and
        // 1 do nothing else; a read of 2 stores 3 and launches the overlay, so later passes never
        // match again.
        int numberOfTimesTheViewIsSeen = KVStoreManager.getDefaultStore()
                .getInt(NUMBER_OF_TIMES_THE_VIEW_IS_SEEN);
        KVStoreManager.getDefaultStore()
                .putInt(NUMBER_OF_TIMES_THE_VIEW_IS_SEEN, numberOfTimesTheViewIsSeen + 1);

        if (numberOfTimesTheViewIsSeen == 2) {


            // With at least two visible children the search starts at the second one; with a
            // single child it starts at index 0.
            int start = 0;
            if (contactsListView.getChildCount() > 1) {
                start = 1;
            }

            // The overlay is launched for the first child, from the start index, that has a
            // contact_avatar view, then the loop stops. If no child has one, nothing is launched
            // although the count was still raised.
            for (int i = start; i < contactsListView.getChildCount(); i++) {
                View avatar = contactsListView.getChildAt(i).findViewById(R.id.contact_avatar);

                if (avatar == null) {
                    continue;
                }

                int[] location = new int[2];
                // Fills location with the avatar's x and y on screen, which the overlay receives
                // as the "avatar.location" extra.
                avatar.getLocationOnScreen(location);

                Intent intent = new Intent(getActivity(), AllContactsOverlayActivity.class);
                intent.putExtra("avatar.location", location);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected ContextOptions getContextOptions(int position) {
        final Contact contact = getContactAt(position);
        // add holds the current favorite state: true shows the remove label, and onToggleFavorite
        // then stores !add.
        final boolean add = contact.isFavorite();
        String addFavorite = add ? getString(R.string.remove_from_favorites) : getString
                (R.string.add_to_favorites);

        return new ContextOptions(new String[]{addFavorite}, new IContextAction[]{
                new IContextAction() {
                    @Override
                    public void execute(int item) {
                        onToggleFavorite(contact, add, item);
                    }
                }
        });
    }

    final void onToggleFavorite(Contact contact, boolean add, int item) {
        ContactsStore contactsStore = ModuleFactory.getContactsStore();
        // The contact is flipped in memory before the store write. The callback receives the new
        // state, so a failed write can restore the previous one.
        contact.setFavorite(!add);
        List<Contact> contacts = new ArrayList<>();
        contacts.add(contact);
        contactsStore.insertContacts(contacts, this.createFavoriteCallback(contact, !add));
    }

    /**
     * wasAdded is the favorite state just written. On error the contact is set back to !wasAdded,
     * its state before the toggle. On success the toast reads favorited when wasAdded is true and
     * unfavorited otherwise, and it is shown on the UI thread.
     */
    protected ICallback<Void, Void> createFavoriteCallback(final Contact contact, final boolean wasAdded) {
        return new ICallback<Void, Void>() {
            @Override
            public void onError(Void aVoid) {
                WiccaLogger.debug(LOG_TAG, "Failed update for favorite");
                contact.setFavorite(!wasAdded);
            }

            @Override
            public void onSuccess(Void aVoid) {
                WiccaLogger.debug(LOG_TAG, "Succesful update for favorite");
                final int message = wasAdded ? R.string.contact_favorited : R.string
                        .contact_unfavorited;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFavoriteToast(message);
                    }
                });
            }

            private void showFavoriteToast(int message) {
                Toast.makeText(AllContactsListFragment.this.getActivity(), message, Toast
                        .LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected String getContactName(int position) {
        Contact c = getContactAt(position);
        // TextUtils.isEmpty treats null and "" alike, so an unnamed contact shows its formatted
        // saved number instead.
        return TextUtils.isEmpty(c.getName()) ? c.getSavedNumber().getFormattedNumber(): c.getName();
    }
}
