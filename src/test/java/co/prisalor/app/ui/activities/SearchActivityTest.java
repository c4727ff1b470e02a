/*
 * Covers contact search as reached from the contacts tab. A user is signed in with a phonebook
 * through the contacts-list test's helpers, the home screen's search menu item is clicked, and the
 * search activity is built from the intent that click starts. Queries go into the SearchView found
 * by walking the window's views. The tests then read the result list, the empty-state views, the
 * started call intent and the long-press options dialog. Each test passes its own number prefix,
 * and the phonebook is forgotten after every test.
 */
package co.prisalor.app.ui.activities;

import static co.prisalor.app.SignedInApp.waitFor;
import static co.prisalor.app.ui.fragments.ContactsListTest.names;
import static co.prisalor.app.ui.fragments.ContactsListTest.signedInWithPhonebook;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.prisalor.R;
import co.prisalor.app.ui.fragments.ContactsListTest;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @After
    public void tearDown() {
        // Without this, the contacts written for one test would appear in the next test's
        // searches.
        ContactsListTest.forgetContacts();
    }

    /** The search screen as the contacts tab's search item opens it. */
    private static SearchActivity openSearch(String nationalPrefix) throws Exception {
        signedInWithPhonebook(nationalPrefix);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is the contacts tab whose menu carries the search item; idling lets its fragment
        // and menu come up before the click.
        main.<TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.search_view);
        Intent search = shadowOf(main).getNextStartedActivity();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches depth-first from the given view and returns the first SearchView in pre-order, or
     * null if the tree holds none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // The instanceof check in the loop condition ends the loop at once for a leaf view instead
        // of failing the cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aNameTypedInTheSearchFindsTheContactAndTappingItCallsIt() throws Exception {
        SearchActivity search = openSearch("415577");
        // Passing false sets the text without submitting it, so the list filters as if the query
        // were typed.
        searchView(search.getWindow().getDecorView()).setQuery("zo", false);
        ListView results = search.findViewById(R.id.contact_list_view);
        assertEquals("Zoe London", names(results, 1));

        // A click on the first row starts the call chooser with the tapped contact and with the
        // search screen named as the source.
        results.performItemClick(null, 0, 0);
        Intent call = shadowOf(search).getNextStartedActivity();
        assertEquals(CallInitiatorActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("search", call.getStringExtra("source"));
        assertEquals("Zoe London", ((Call) call.getSerializableExtra("call_item")).getContacts().get(0).getName());
    }

    @Test
    public void aNameNotFoundShowsNoResultsAndALongPressedResultBecomesAFavourite() throws Exception {
        SearchActivity search = openSearch("415578");
        SearchView query = searchView(search.getWindow().getDecorView());
        query.setQuery("xy", false);
        ListView results = search.findViewById(R.id.contact_list_view);
        // The no-results view is polled for, since it appears only once the search for a name
        // nobody has has finished.
        waitFor(() -> search.findViewById(R.id.no_search_results).getVisibility() == View.VISIBLE ? true : null);
        assertEquals(View.GONE, search.findViewById(R.id.no_search_input).getVisibility());

        query.setQuery("sam", false);
        assertEquals("Sam Boston", names(results, 1));
        assertEquals(View.GONE, search.findViewById(R.id.no_search_results).getVisibility());
        // Calling the listener directly stands for a long press on the first row.
        results.getOnItemLongClickListener().onItemLongClick(results, null, 0, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        ListView option = options.findViewById(R.id.list_view);
        assertEquals("Add to favorites", option.getAdapter().getItem(0));
        option.performItemClick(null, 0, 0);
        // The toast confirms that the contact was marked as a favourite.
        waitFor(() -> "Added to favorites".equals(ShadowToast.getTextOfLatestToast()) ? true : null);

        query.setQuery("sa", false);
        // Searching again reloads the row, which must now carry the favourite flag; "sa" still
        // matches exactly one contact.
        waitFor(() -> results.getCount() == 1 && ((Contact) results.getItemAtPosition(0)).isFavorite() ? true : null);
    }
}
