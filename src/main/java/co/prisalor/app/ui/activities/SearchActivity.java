/*
 * Lets the user search contacts from an action-bar SearchView, then call a result or change
 * whether it is a favorite. Queries come from typing, from submitting, or from an incoming
 * ACTION_SEARCH intent, and all of them go through performSearch. performSearch asks the contacts
 * store for a cursor through a callback and passes it to showResults on the UI thread, where it
 * replaces the adapter's cursor. Contact-store and selling-price events are subscribed in onResume
 * and unsubscribed in onPause, so refreshes happen only between those calls. The activity finishes
 * when the call screen returns or when the search view closes or collapses.
 */
package co.prisalor.app.ui.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.adapters.ContactsCursorAdapter;
import co.prisalor.app.ui.models.Call;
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
import co.prisalor.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {

    static final String LOG_TAG = SearchActivity.class.getSimpleName();
    /**
     * Request code for the call screen; onActivityResult finishes this activity when a result with
     * this code comes back.
     */
    private static final int CALL_REQUEST_CODE = 0;

    /**
     * These four views are assigned by SearchActivity$$ViewInjector during ButterKnife.inject, so
     * they must stay package-visible and are null before injection.
     */
    ListView contactsList;
    View noSearchInputView;
    View activityRootView;
    View noSearchResults;

    private ContactsStore contactsStore;
    private SearchView searchView;
    private ContactsCursorAdapter listAdapter;

    /**
     * Recreated and registered on every resume and removed on pause; the same instance must be
     * kept here so removeHandler can find it.
     */
    private EventHandler<List<ChangedContacts>> contactsUpdateHandler;
    private EventHandler<List<Void>> sellingPriceUpdateHandler;
    private ConManService conManService;

    @Override
    public void onCreateActivity(Bundle bundle) {
        super.onCreateActivity(bundle);
        setContentView(R.layout.activity_search);
        // Injection must run before anything below touches the view fields.
        ButterKnife.inject(this);

        // While the adapter has no rows, the list shows the no-input prompt in its place.
        contactsList.setEmptyView(noSearchInputView);
        contactsStore = ModuleFactory.getContactsStore();
        conManService = ServiceFactory.getConManService();
        // The adapter starts without a cursor; results arrive later through showResults.
        setupAdapter();
        // Handles a search launched by the intent that created the activity; it needs
        // contactsStore set above.
        handleSearchIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        addUpdateHandlers();
    }
    @Override
    public void onPause() {
        super.onPause();
        WiccaLogger.debug(LOG_TAG, "Pause");
        // Removes exactly the handler instances that addUpdateHandlers registered on the
        // last resume.
        contactsStore.contactStoreUpdateEvent.removeHandler(contactsUpdateHandler);
        conManService.sellingPricesUpdatedEvent.removeHandler(sellingPriceUpdateHandler);
    }
    @Override
    protected void onDestroy() {
        if (listAdapter != null) {
            listAdapter.changeCursor(null);
        }
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.search_activity, menu);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setupSearchView assumes action_search exists in the inflated menu, unlike the
        // null-checked lookup below; both get the same action view.
        setupSearchView(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView)searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        // Every item is reported as handled, including items other than home.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result code finishes the search, so returning from the call screen also leaves this
        // screen.
        if (requestCode == CALL_REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reruns the search for a new ACTION_SEARCH intent; the activity's stored intent is not
        // replaced.
        handleSearchIntent(intent);
    }

    private void addUpdateHandlers() {
        // Each resume makes fresh lambdas, replacing the references that onPause will remove.
        contactsUpdateHandler =  contactDetailsList -> onContactsUpdated(contactDetailsList);
        contactsStore.contactStoreUpdateEvent.addHandler(contactsUpdateHandler);

        sellingPriceUpdateHandler =  v -> onSellingPricesUpdated(v);
        conManService.sellingPricesUpdatedEvent.addHandler(sellingPriceUpdateHandler);
    }

    private void onContactsUpdated(List<ChangedContacts> cc) {
        // Reruns the search only when there is a current query; an empty box keeps the no-input
        // state.
        if (searchView != null && searchView.getQuery().length() > 0) {
            performSearch(searchView.getQuery().toString());
        }
    }

    private void onSellingPricesUpdated(List<Void> callRates) {
        WiccaLogger.debug(LOG_TAG, "Prices updated. Refreshing UI.");
        // Prices appear in the adapter's rows, so redrawing them is enough; the redraw is posted
        // to the UI thread, where views must be changed.
        runOnUiThread(() -> notifyAdapterChanged());
    }

    void notifyAdapterChanged() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    void callContactAtPosition(int position) {
        // position comes from the list click, so it indexes the adapter's current cursor.
        Contact c = (Contact)listAdapter.getItem(position);
        WiccaLogger.debug(LOG_TAG, "Selected contact:" + c);
        Intent intent = new Intent(this, CallInitiatorActivity.class);

        Call item  = new Call.CallBuilder()
                .addContact(c).build();

        intent.putExtra("call_item", item);
        intent.putExtra("source", "search");
        // Started for a result so that onActivityResult can close this screen once the call screen
        // returns.
        startActivityForResult(intent, CALL_REQUEST_CODE);
    }

    boolean showContactOptions(int position) {
        Contact c = (Contact)listAdapter.getItem(position);
        // Captured before the dialog is built, so the single option and the later toggle both use
        // the state at the moment of the long press.
        final boolean isFavorite = c.isFavorite();

        final String option = isFavorite ? getString(R.string.remove_from_favorites) : getString(R.string.add_to_favorites);
        WiccaLogger.debug(LOG_TAG, "Selected contact:" + c);

        TextView customTitleView = new TextView(this);
        customTitleView.setText(truncateTitle(c.getName()));
        // Opaque light grey background with dark grey text, in ARGB.
        customTitleView.setBackgroundColor(0xFFF2F2F2);
        customTitleView.setTextColor(0xFF333333);
        customTitleView.setTextSize(20);
        // 20 dp of padding on every side, converted to pixels for this screen's density.
        int dp = dpToPx(20);
        customTitleView.setPadding(dp, dp, dp, dp);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.contact_context_item, new String[]{option});
        LinearLayout dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.contact_context_dialog, null, false);
        ((ListView)dialogLayout.findViewById(R.id.list_view)).setAdapter(adapter);

        // The item listener is attached after create so that its lambda can capture dialog and
        // dismiss it when the option is tapped.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCustomTitle(customTitleView)
                .setView(dialogLayout)
                .create();

        ((ListView)dialogLayout.findViewById(R.id.list_view)).setOnItemClickListener((adapterView, view1, i, l) -> toggleFavorite(c, isFavorite, dialog, adapterView, view1, i, l));

        int dialogButtonColor = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(dialog, dialogButtonColor);

        dialog.show();

        // Returning true consumes the long press, so the normal item click does not also start a
        // call.
        return true;
    }

    void toggleFavorite(final Contact c, final boolean isFavorite, final AlertDialog dialog, AdapterView<?> adapterView, View view1, int i, long l) {
        ContactsStore cs = ModuleFactory.getContactsStore();
        // The flag is flipped on the Contact object itself before it is saved back through
        // insertContacts.
        c.setFavorite(!isFavorite);
        ArrayList<Contact> contactList = new ArrayList<>();
        contactList.add(c);
        cs.insertContacts(contactList, new ICallback<Void, Void>() {
            @Override
            public void onError(Void param) {
                WiccaLogger.debug(LOG_TAG, "Failed to change favorite status");
            }

            @Override
            public void onSuccess(Void param) {
                WiccaLogger.debug(LOG_TAG, "Successfully changed favorite status");
                // isFavorite holds the old state, so a contact that was not a favorite gets the
                // favorited message.
                int text = !isFavorite ? R.string.contact_favorited : R.string.contact_unfavorited;
                runOnUiThread(() -> showToast(text));
            }

            private void showToast(int text) {
                Toast.makeText(SearchActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
        // Dismissed at once, without waiting for the store callback.
        dialog.dismiss();
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(createQueryListener());
        searchView.setOnCloseListener(createCloseListener());
        // The item is expanded before the listener is attached, so this first expansion is not
        // reported to it.
        searchMenuItem.expandActionView();
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, createExpandListener());
    }

    private android.support.v4.view.MenuItemCompat.OnActionExpandListener createExpandListener() {
        return new android.support.v4.view.MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning false blocks expansion through this listener; the search starts
                // expanded only because of expandActionView above.
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the expanded search field ends the activity; returning true lets the
                // collapse go ahead.
                finish();
                return true;
            }
        };
    }

    private SearchView.OnCloseListener createCloseListener() {
        return () -> onSearchClosed();
    }

    boolean onSearchClosed() {
        finish();
        return true;
    }

    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Blank or whitespace-only queries are ignored, and the current view stays as it is.
            if (query != null && query.trim().length() > 0) {
                performSearch(query);
            }

        }
    }

    /**
     * Wraps the store's cursor so that only rows whose phone number is supported for isoCountry
     * are kept: those out of the user's province, which the app calls.
     */
    private FilteredCursor filterCursor(Cursor contactCursor, final String isoCountry) {
        return new FilteredCursor(contactCursor) {
            @Override
            protected boolean accept(PhoneNumber phoneNumber) {
                // A ProvinceCheckService is looked up for the account's country on each accept
                // call.
                ProvinceChecker p = ProvinceCheckService.forCountry(SearchActivity.this, isoCountry);
                return p.isOutOfProvince(phoneNumber);
            }
        };
    }

    private void performSearch(final String searchTerm) {
        String activeCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();

        boolean showEntireContacts = ServiceFactory.getConfigService().isEnabledFor(activeCountry);
        boolean domesticCallingEnabled = ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled(activeCountry);
        boolean roamingMode = ServiceFactory.getUserPreferenceService().isRoamingModeEnabled();
        // Chooses the search mode. Example: the country not showing its entire contacts, roaming
        // mode on and domestic calling enabled gives true, so the unscoped search runs and is
        // filtered by country; with domestic calling disabled the result is false and the store
        // query is scoped to activeCountry.
        if ((showEntireContacts || roamingMode) && domesticCallingEnabled) {
            contactsStore.findContactRowsWithCallback(searchTerm, new ICallback<Cursor, Void>() {
                @Override
                public void onSuccess(Cursor param) {
                    // The country is read again when results arrive rather than reusing
                    // activeCountry.
                    String isoCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
                    onSearchResults(filterCursor(param, isoCountry));
                }
            });
        } else {
            contactsStore.queryContactRowsWithCallback(activeCountry, searchTerm, new ICallback<Cursor, Void>() {
                @Override
                public void onSuccess(Cursor param) {
                    onSearchResults(param);
                }
            });
        }
    }

    private void onSearchResults(Cursor cursor) {
        // The list and visibility changes are posted to the UI thread, where views must be
        // changed.
        runOnUiThread(() -> showResults(cursor));
    }

    private void showResults(Cursor q) {
        // A null or empty cursor shows the no-results view in place of the list.
        if (q == null || q.getCount() == 0) {
            this.contactsList.setVisibility(View.GONE);
            this.noSearchResults.setVisibility(View.VISIBLE);
        }
        else {
            // Scrolls the root back to the top so that new results are seen from their first row.
            activityRootView.scrollTo(0,0);
            this.contactsList.setVisibility(View.VISIBLE);
            this.noSearchResults.setVisibility(View.GONE);
        }
        // Runs in both cases, so a null cursor also empties the adapter; changeCursor closes the
        // previous cursor.
        this.listAdapter.changeCursor(q);
        // An empty adapter shows the list's empty view, the no-input prompt; a search that found
        // nothing shows the no-results view alone.
        if (q == null || q.getCount() == 0) {
            this.noSearchInputView.setVisibility(View.GONE);
        }
    }

    private void setupAdapter() {
        String activeCountry = ServiceFactory.getZeusService().getProfile().getActiveCountry();
        // No cursor yet; showResults supplies one for each search.
        this.listAdapter = new ContactsCursorAdapter(this,
                R.layout.contact_item,
                null,
                true, activeCountry);
        this.contactsList.setAdapter(this.listAdapter);
    }

    private String truncateTitle(String title)
    {
        // Example: a 30-character name keeps its first 25 characters plus an ellipsis, 26 in all;
        // names of 25 or fewer characters are unchanged.
        if (title.length() > 25) {
            title = title.substring(0, 25)+ "\u2026";
        }
        return title;
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Adding 0.5 rounds to the nearest pixel: 20 dp at density 1.5 is 30.5, truncated to 30;
        // at density 2.625 it is 53.0, so 53.
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    private SearchView.OnQueryTextListener createQueryListener() {
        return new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String searchTerm) {
                // Submitting searches even a blank term, unlike typing.
                performSearch(searchTerm);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchTerm) {
                // Every non-blank change starts a new store query, so the results follow each
                // keystroke.
                if (searchTerm.trim().length() > 0) {
                    performSearch(searchTerm);
                }
                else {
                    // A blank box hides both the list and the no-results view and shows the
                    // no-input prompt; the adapter keeps its last cursor.
                    noSearchResults.setVisibility(View.GONE);
                    noSearchInputView.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                }
                return true;
            }
        };
    }
}
