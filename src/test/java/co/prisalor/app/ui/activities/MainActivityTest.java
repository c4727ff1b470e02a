package co.prisalor.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.ui.dialogs.DomesticCallingNotSupportedDialog;
import co.prisalor.app.ui.fragments.OthersFragment;
import co.prisalor.app.ui.fragments.PromotionsFragment;
import co.prisalor.push.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's deep links, pushed texts and due prompts, for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void deepLinksOpenTheirTabsAndAPushedTextIsShown() throws Exception {
        new SignedInApp("1", "415555");
        Intent offers = new Intent(Intent.ACTION_VIEW, Uri.parse("ringo://screen/offers"))
                .putExtra(MessageHandler.NOTIFICATION_TEXT, "Free minutes this weekend");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, offers).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof PromotionsFragment);
        assertEquals("Free minutes this weekend",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        home.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ringo://screen/others")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(home) instanceof OthersFragment);
        assertEquals(4, ((TabLayout) home.findViewById(R.id.main_tabs)).getSelectedTabPosition());
    }

    @Test
    public void aMoveToACountryWithoutCallFlowsPromptsOnceOnTheHomeScreen() throws Exception {
        new SignedInApp("1", "415555");
        KVStoreManager.getDefaultStore().putBoolean("show_domestic_not_supported_dialog", true);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DomesticCallingNotSupportedDialog prompt = (DomesticCallingNotSupportedDialog)
                home.getSupportFragmentManager().findFragmentByTag(MainActivity.class.getSimpleName());
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(KVStoreManager.getDefaultStore().getBoolean("show_domestic_not_supported_dialog"));
    }

    private static Fragment shown(MainActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }
}
