package co.prisalor.app.ui.activities;

import static co.prisalor.app.SignedInApp.waitFor;
import static co.prisalor.app.ui.fragments.CallLogFragmentTest.LONDON;
import static co.prisalor.app.ui.fragments.CallLogFragmentTest.recents;
import static co.prisalor.app.ui.fragments.ContactsListTest.names;
import static co.prisalor.app.ui.fragments.ContactsListTest.signedInWithPhonebook;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class CallSummaryActivityTest {
    /** The summary the info button of the recent call's row opens. */
    private static CallSummaryActivity openSummary() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = recents(main);
        names(list, 1);
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.info_button).performClick();
        return Robolectric.buildActivity(CallSummaryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theInfoOfARecentCallShowsTheContactsLastCallAndSendsItsRatingAndRemarks() throws Exception {
        SignedInApp user = signedInWithPhonebook("415576");
        LocalServer.setBalance(user.profile.getGuid(), 5);
        ServiceFactory.getAtroposService().initiateCallThroughAtropos(Collections.singletonList(LONDON)).get(15, TimeUnit.SECONDS);
        ServiceFactory.getRingoCallLogService().logCall(LONDON, CallFlowType.CALL_BACK);
        CallSummaryActivity summary = openSummary();
        assertEquals("Zoe London", summary.<TextView>findViewById(R.id.contact_name).getText().toString());
        waitFor(() -> summary.findViewById(R.id.call_quality_feedback).getVisibility() == View.VISIBLE ? true : null);
        assertEquals("Duration: 0:00", summary.<TextView>findViewById(R.id.last_call_details).getText().toString());

        summary.<RatingBar>findViewById(R.id.rating_bar).setRating(2);
        summary.<CheckBox>findViewById(R.id.first_check_box).setChecked(true);
        summary.<CheckBox>findViewById(R.id.fourth_check_box).setChecked(true);
        summary.<EditText>findViewById(R.id.problem_description).setText("echo");
        shadowOf(summary).clickMenuItem(R.id.save_button);
        assertEquals(Arrays.asList("2", "1", "echo"), waitFor(() -> {
            java.util.List<String> feedback = LocalServer.callFeedback(user.profile.getGuid());
            return feedback.isEmpty() ? null : feedback;
        }));
    }

    @Test
    public void anUnsavedNumberNeverCalledShowsItsNumberAndNoCalls() throws Exception {
        signedInWithPhonebook("415580");
        ServiceFactory.getRingoCallLogService().logCall(new PhoneNumber("49", "3055550123"), CallFlowType.CALL_OUT);
        CallSummaryActivity summary = openSummary();
        assertEquals(View.GONE, summary.findViewById(R.id.contact_name).getVisibility());
        assertEquals("+493055550123", summary.<TextView>findViewById(R.id.contact_number).getText().toString());
        waitFor(() -> summary.findViewById(R.id.last_call).getVisibility() == View.VISIBLE ? true : null);
        assertEquals("No calls yet", summary.<TextView>findViewById(R.id.last_call).getText().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.call_quality_feedback).getVisibility());
    }
}
