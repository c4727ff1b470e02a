package co.prisalor.app.ui.fragments;

import static co.prisalor.app.ui.fragments.ContactsListTest.names;
import static co.prisalor.app.ui.fragments.ContactsListTest.page;
import static co.prisalor.app.ui.fragments.ContactsListTest.signedInWithPhonebook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    public static final PhoneNumber LONDON = new PhoneNumber("44", "2079460123");
    private static final PhoneNumber BOSTON = new PhoneNumber("1", "6175550123");

    public static ListView recents(MainActivity main) {
        main.<TabLayout>findViewById(R.id.main_tabs).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return page(main, CallLogFragment.class).contactsListView;
    }

    @Test
    public void aCallPlacedShowsInRecentsUnderTheContactsNameAndTappingItRedials() throws Exception {
        signedInWithPhonebook("415574");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView recents = recents(main);
        assertEquals("", names(recents, 0));

        // Logged as the call screens log a call they place.
        ServiceFactory.getRingoCallLogService().logCall(LONDON, CallFlowType.CALL_BACK);
        assertEquals("Zoe London", names(recents, 1));
        // The newest call first, a number called again moving to the top.
        ServiceFactory.getRingoCallLogService().logCall(BOSTON, CallFlowType.CALL_OUT);
        assertEquals("Sam Boston, Zoe London", names(recents, 2));
        ServiceFactory.getRingoCallLogService().logCall(LONDON, CallFlowType.CALL_BACK);
        SignedInApp.waitFor(() -> names(recents, 2).startsWith("Zoe") ? true : null);

        recents.performItemClick(null, recents.getHeaderViewsCount(), 0);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallInitiatorActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("recents", call.getStringExtra("source"));
        assertEquals(LONDON, ((Call) call.getSerializableExtra("call_item")).getContacts().get(0).getSavedNumber());
    }

    @Test
    public void withLocalCallsOffOnlyInternationalContactsAreListedAndALocalRedialAsksToTurnThemOn() throws Exception {
        signedInWithPhonebook("415575");
        // As the settings switch turns local calls off.
        ServiceFactory.getUserPreferenceService().setDomesticCallingEnabled("US", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView recents = recents(main);
        assertEquals("International contacts", main.<ViewPager>findViewById(R.id.pager).getAdapter().getPageTitle(1));
        assertEquals("Zoe London", names(page(main, AllContactsListFragment.class).contactsListView, 1));

        ServiceFactory.getRingoCallLogService().logCall(BOSTON, CallFlowType.CALL_BACK);
        assertEquals("Sam Boston", names(recents, 1));
        recents.performItemClick(null, recents.getHeaderViewsCount(), 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Calls to Sam Boston are local calls. Turn on local calls to call with the app?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ServiceFactory.getUserPreferenceService().isDomesticCallingEnabled("US"));
        assertEquals("Sam Boston", ((Call) shadowOf(main).getNextStartedActivity().getSerializableExtra("call_item"))
                .getContacts().get(0).getName());
    }
}
