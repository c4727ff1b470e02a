/*
 * Shared fixtures and Robolectric tests for the contacts page of the main screen. DevicePhonebook
 * plays the device's contacts provider with two fixed rows. signedInWithPhonebook registers it
 * under the contacts authority before signing a US user in. page() finds one of the tab fragments
 * of the main screen. names() polls a list until it has the expected row count and then joins the
 * names it shows. forgetContacts() empties the process-wide contacts store after each test. The
 * tests cover the full and favourite lists, the banner, calling a tapped contact, favourites
 * edited by long press, and the warning shown abroad.
 */
package co.prisalor.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.utils.ICallback;

import com.google.common.util.concurrent.SettableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {
    /** The device's contacts provider, holding a starred contact in London and one in Boston. */
    public static class DevicePhonebook extends ContentProvider {
        /**
         * query copies each row whole into a cursor built from the caller's projection, and
         * MatrixCursor.addRow rejects a row whose length differs from the column count. The last
         * value is the starred flag, and only Zoe London has it set.
         */
        private static final Object[][] ROWS = {{1L, "Zoe London", "+44 20 7946 0123", 1}, {2L, "Sam Boston", "(617) 555-0123", 0}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // An unknown URI gets an empty cursor with the requested columns rather than null.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Phone.CONTENT_URI)) {
                for (Object[] row : ROWS) {
                    // Any selection starting with Phone.STARRED is treated as a request for
                    // favourites and keeps only rows whose flag equals the Integer 1. Any other
                    // selection, or none, returns both rows. Selection args and sort order are
                    // ignored, and the flags in ROWS must stay int literals for equals(1) to
                    // match.
                    if (selection == null || !selection.startsWith(Phone.STARRED) || row[3].equals(1)) {
                        cursor.addRow(row);
                    }
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider is read-only: getType, insert, delete and update all report that
            // nothing was done.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A user of the US signed up with the device's contacts there before. */
    public static SignedInApp signedInWithPhonebook(String nationalPrefix) throws Exception {
        // Registered first, so the phonebook is already in place when the user is signed in.
        Robolectric.setupContentProvider(DevicePhonebook.class, ContactsContract.AUTHORITY);
        return new SignedInApp("1", nationalPrefix);
    }

    /**
     * The app's contacts store is one per process and outlives the test's app: the contacts
     * imported here go, so later tests start without them.
     */
    public static void forgetContacts() {
        // Set only after the store has deleted every contact it returned. waitFor polls it, and a
        // null result means keep waiting.
        SettableFuture<Boolean> done = SettableFuture.create();
        ContactsStore store = ModuleFactory.getContactsStore();
        // Reads all contacts first, then deletes that same list, so done depends on both callbacks
        // succeeding in turn.
        store.getAllContacts(new ICallback<List<Contact>, Void>() {
            @Override
            public void onSuccess(List<Contact> all) {
                store.deleteContacts(all, new ICallback<Void, Void>() {
                    @Override
                    public void onSuccess(Void nothing) {
                        done.set(true);
                    }
                });
            }
        });
        SignedInApp.waitFor(() -> done.isDone() ? true : null);
        // The store tells its listeners up to a second later; the test's screens take that before
        // the next test signs another user up.
        long told = System.currentTimeMillis() + 1_100;
        // Waits on the wall clock, polling through waitFor until 1100 ms have passed, which is 100
        // ms beyond the store's one-second notice.
        SignedInApp.waitFor(() -> System.currentTimeMillis() >= told ? true : null);
    }

    @After
    public void tearDown() {
        forgetContacts();
    }

    public static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // The tabs' pages are child fragments of the main content fragment. The exact class is
        // compared, so a subclass of type never matches, and the first match is returned.
        Fragment container = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        for (Fragment page : container.getChildFragmentManager().getFragments()) {
            if (page.getClass() == type) {
                return type.cast(page);
            }
        }
        // A missing page fails the test as an assertion instead of returning null to the caller.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The names the list shows, below its headers, once it holds the given count of rows. */
    public static String names(ListView list, int count) {
        // Each poll first runs the main looper for 50 ms of virtual time so that posted list
        // updates land. It returns null, which makes waitFor try again, until the row count below
        // the headers equals count.
        return SignedInApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (list.getCount() - list.getHeaderViewsCount() != count) {
                return null;
            }
            StringBuilder names = new StringBuilder();
            for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
                // Each row is rendered through the adapter with no recycled view, and its
                // contact_name text is taken. For example, two rows give "Sam Boston, Zoe London".
                TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.contact_name);
                names.append(names.length() == 0 ? "" : ", ").append(name.getText());
            }
            return names.toString();
        });
    }

    @Test
    public void theContactsTabListsThePhonebookWithItsFavouritesAndATappedContactIsCalled() throws Exception {
        signedInWithPhonebook("415573");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        ListView all = page(main, AllContactsListFragment.class).contactsListView;
        // Both phonebook rows are listed in all contacts, and only the starred one is listed in
        // favourites.
        assertEquals("Sam Boston, Zoe London", names(all, 2));
        assertEquals("Zoe London", names(page(main, FavouriteContactsListFragment.class).contactsListView, 1));

        // One banner at a time: the server's message, which opens its page.
        ViewGroup banners = main.findViewById(R.id.banner_container);
        // Only one banner is shown at a time, so the container has a single child.
        assertEquals(1, banners.getChildCount());
        assertEquals("Your balance is empty", banners.<TextView>findViewById(R.id.title).getText().toString());
        banners.getChildAt(0).performClick();
        assertEquals("http://127.0.0.1:18080/payment", shadowOf(main).getNextStartedActivity().getDataString());

        // Header count plus one is the second row, which is Zoe London in this list.
        all.performItemClick(null, all.getHeaderViewsCount() + 1, 0);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallInitiatorActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("contacts_list", call.getStringExtra("source"));
        assertEquals("Zoe London", ((Call) call.getSerializableExtra("call_item")).getContacts().get(0).getName());
    }

    @Test
    public void aContactLongPressedIntoTheFavouritesIsListedThereAndCanBeRemovedFromThere() throws Exception {
        signedInWithPhonebook("415579");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView all = page(main, AllContactsListFragment.class).contactsListView;
        ListView favourites = page(main, FavouriteContactsListFragment.class).contactsListView;
        assertEquals("Sam Boston, Zoe London", names(all, 2));
        assertEquals("Zoe London", names(favourites, 1));

        // The first row of the full list is Sam Boston. Adding him leaves two favourites. The
        // second favourites row is then Zoe London, the contact starred in the phonebook, and
        // removing her leaves only Sam.
        chooseOption(all, all.getHeaderViewsCount(), "Add to favorites");
        assertEquals("Sam Boston, Zoe London", names(favourites, 2));
        chooseOption(favourites, favourites.getHeaderViewsCount() + 1, "Remove from favorites");
        assertEquals("Sam Boston", names(favourites, 1));
    }

    @Test
    public void abroadTheContactsTabWarnsOnceThatCallsDialledFromThePhoneAreNotTakenOver() throws Exception {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A network country of "gb" for a US user places the device abroad.
        shadowOf(phone).setNetworkCountryIso("gb");
        signedInWithPhonebook("415581");
        UserPreferenceService preferences = ServiceFactory.getUserPreferenceService();
        // Both intercept settings are turned on before the activity starts, so that the page has
        // something to turn off.
        preferences.setCallInterceptEnabled(true, true);
        preferences.setLocalCallInterceptEnabled(true, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();

        int warnings = 0;
        // Looks at every dialog shown, not just the latest, and counts those titled with the
        // warning. Dialogs without an alertTitle view are skipped by the null check. A count of
        // exactly one shows the warning was not repeated.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.alertTitle);
            warnings += title != null && "Call interception turned off".contentEquals(title.getText()) ? 1 : 0;
        }
        assertEquals(1, warnings);
        assertFalse(preferences.isCallInterceptEnabled(true));
        assertFalse(preferences.isLocalCallInterceptEnabled(true));
    }

    /** Long-presses the row and taps the one option its menu offers. */
    private static void chooseOption(ListView list, int position, String option) {
        // Calls the long-click listener directly with a null view and id 0, so only the position
        // reaches the fragment. Only the first entry of the options list in the dialog is checked
        // and tapped.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(option, options.getAdapter().getItem(0));
        options.performItemClick(null, 0, 0);
    }
}
