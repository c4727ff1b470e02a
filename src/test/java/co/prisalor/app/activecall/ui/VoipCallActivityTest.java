/*
 * Tests VoIP and app-to-app calls through the real screens, driven by Robolectric
 * ActivityControllers after a SignedInApp sign-in, with SignedInApp.waitFor as the polling loop.
 * The before and after hooks use reflection to clear static VoIP singletons and EventBus
 * subscribers, so each test's application builds its own services. choose opens the call chooser
 * on Wi-Fi and taps an option, while callScreen opens VoipCallActivity directly. notification,
 * action and fire press notification buttons by running ActiveCallNotificationReceiverService with
 * the intent that was sent. swipe and tap create drag and touch input. Incoming calls are
 * simulated with Endpoint.ringIncomingCall, and calls are ended from the far side with
 * Endpoint.hangUpIncomingCall.
 */
package co.prisalor.app.activecall.ui;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import co.dornevex.psip.PJCall;
import co.dornevex.psip.PJEndpoint;
import co.dornevex.psip.manager.SIPCallManager;
import co.prisalor.app.activecall.AccountService;
import co.prisalor.app.activecall.ActiveCallNotificationReceiverService;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.SoundManager;
import co.prisalor.app.activecall.ui.views.CallPanelUpperView;
import co.prisalor.app.activecall.ui.views.CallSliderView;
import co.prisalor.app.activecall.ui.views.DialPadButton;
import co.prisalor.app.ui.activities.calls.P2PCallInitiatorActivity;
import localserver.LocalServer;
import org.pjsip.pjsua2.Endpoint;
import co.prisalor.R;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.activecall.FirewallTester;
import co.prisalor.app.services.VoipCallNotificationService;
import de.greenrobot.event.EventBus;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import co.dornevex.droid.sipwrapper.stat.StatAccumulator;
import co.prisalor.app.activecall.contracts.VoipApplication;
import co.prisalor.app.activecall.stat.CallStatManager;
import co.prisalor.app.activecall.stat.TwoWayDiffStatStreamer;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.activities.calls.VoipCallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.utils.PhoneNumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** VoIP and app-to-app calls, from the screens that start them to the call screen and its notification. */
@RunWith(RobolectricTestRunner.class)
public class VoipCallActivityTest {
    /**
     * A UK number: country code 44, national number 2079460123.
     */
    private static final PhoneNumber LONDON = new PhoneNumber("44", "2079460123");

    /**
     * Static fields outlive each test's application under Robolectric, while a real process starts
     * the VoIP services once: those of earlier applications are taken off the bus and forgotten.
     */
    @Before
    public void forgetTheVoipServicesOfEarlierApplications() throws Exception {
        ((WiccaApplication) RuntimeEnvironment.getApplication()).awaitInitialization();
        // Reads VoipApplication's static accumulator by reflection; passing it on keeps the
        // current application's accumulator subscribed.
        Field accumulator = VoipApplication.class.getDeclaredField("s_statAccumulator");
        accumulator.setAccessible(true);
        unregisterCallStats(accumulator.get(null));
        // Each forget takes the service off the bus and nulls its static field, so the field no
        // longer refers to an earlier application's service.
        forget(CallManager.class, "instance");
        forget(AccountService.class, "accountService");
        forget(VoipCallNotificationService.class, "instance");
        forget(FirewallTester.class, "instance");
    }

    /** The screens close and the services are forgotten again, so that later tests start as a new process does. */
    @After
    public void closeTheScreensAndForgetTheVoipServices() throws Exception {
        // Every screen opened through open is paused, stopped and destroyed, in that order.
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // A screen that finished on its own may refuse a second close.
            }
        }
        screens.clear();
        forgetTheVoipServicesOfEarlierApplications();
        // With null, no accumulator is kept and streamerKept starts true, so every
        // CallStatManager, StatAccumulator and TwoWayDiffStatStreamer is taken off the bus.
        unregisterCallStats(null);
    }

    /**
     * Filled by open and emptied after each test.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        // setup() takes the activity through create, start and resume and makes it visible before
        // it is returned.
        return screen.setup().get();
    }

    /**
     * Each application's call statistics stay on the bus too, and each would sample the CPU for
     * every report: all but the current accumulator and one streamer are taken off.
     */
    private static void unregisterCallStats(Object currentAccumulator) throws Exception {
        // EventBus's private typesBySubscriber map has every registered subscriber as a key. The
        // keys are copied into a list first, so unregistering does not change the map while it is
        // being iterated.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        // When an accumulator is given, streamerKept stays false until the first streamer is seen.
        // For example, with streamers A then B in iteration order, A survives and B is taken off.
        boolean streamerKept = currentAccumulator == null;
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(EventBus.getDefault())).keySet())) {
            if (subscriber instanceof CallStatManager || (subscriber instanceof StatAccumulator && subscriber != currentAccumulator)
                    || (subscriber instanceof TwoWayDiffStatStreamer && streamerKept)) {
                EventBus.getDefault().unregister(subscriber);
            }
            // Updated after the check, so the first streamer found is spared and only later ones
            // are removed.
            streamerKept |= subscriber instanceof TwoWayDiffStatStreamer;
        }
    }

    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object service = field.get(null);
        // Only a service that is actually registered is unregistered; a null or unsubscribed
        // service just has its field cleared.
        if (service != null && EventBus.getDefault().isRegistered(service)) {
            EventBus.getDefault().unregister(service);
        }
        field.set(null, null);
    }

    @Test
    public void aWifiCallFromTheChooserConnectsOnTheCallScreen() throws Exception {
        new SignedInApp("1", "415581");
        // Dials the London number from the chooser and picks the Wi-Fi call option.
        Intent initiator = choose(LONDON, R.id.wifi_call_section);
        assertEquals(VoipCallInitiatorActivity.class.getName(), initiator.getComponent().getClassName());
        Activity warning = open(VoipCallInitiatorActivity.class, initiator);
        // The initiator first shows the Wi-Fi quality warning dialog, and the test confirms it
        // with the positive button.
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) warning).getSupportFragmentManager()
                .findFragmentByTag("WiFiQualityWarningDialog")).getDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work, so the activity it starts can be read right after.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(warning).getNextStartedActivity();
        assertEquals(VoipCallActivity.class.getName(), call.getComponent().getClassName());

        VoipCallActivity screen = open(VoipCallActivity.class, call);
        // Waits until the container holds an ActiveCallFragment; the lookup is repeated so that
        // fragment is returned.
        Fragment active = waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ActiveCallFragment ? screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null);
        TextView time = active.getView().findViewById(R.id.call_status_or_time);
        // A timer showing "00:00:" means the call is connected and being timed; true is returned
        // because waitFor waits for a non-null value.
        waitFor(() -> time.getText().toString().startsWith("00:00:") ? true : null);
        // The remote number is shown with a dash after the country code.
        assertEquals("+44-2079460123", ((TextView) active.getView().findViewById(R.id.remote_username)).getText().toString());
    }

    @Test
    public void theCallScreenMutesSendsTonesAndHangsUp() throws Exception {
        new SignedInApp("1", "415582");
        VoipCallActivity screen = callScreen(new CallItem(new ContactItem(null, null, "Ann", LONDON), false));
        View panel = activeFragment(screen).getView();
        String id = CallManager.getInstance().getActiveCall().getUniqueCallIdentifier();

        ViewGroup options = panel.findViewById(R.id.call_panel_options);
        // The third option toggles mute, as the transmit level falling to zero shows.
        tap(options.getChildAt(2));
        waitFor(() -> PJEndpoint.getInstance().audDevManager().getCaptureDevMedia().getTxLevel() == 0 ? true : null);
        assertTrue(SoundManager.getInstance().isOutgoingMuteEnabled());
        // Locked, as while the call is being hung up, mute no longer answers a tap.
        ((CallPanelUpperView) options).disableAudioControls();
        // This second tap is ignored, so mute stays on.
        tap(options.getChildAt(2));
        assertTrue(SoundManager.getInstance().isOutgoingMuteEnabled());
        // The fifth option opens the dial pad.
        tap(options.getChildAt(4));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.call_screen_dtmf_container).getVisibility());
        // The first DialPadButton found depth-first is tapped, and the digit "1" must then be sent
        // on the call.
        tap(find(panel.findViewById(R.id.call_screen_dtmf), DialPadButton.class));
        PJCall call = SIPCallManager.getInstance().getCall(id);
        waitFor(() -> "1".equals(call.getSentDtmf()) ? true : null);

        panel.findViewById(R.id.call_end).performClick();
        waitFor(() -> screen.isFinishing() ? true : null);
        assertTrue(CallManager.getInstance().isCompleted(id));
    }

    @Test
    public void theOngoingCallNotificationMutesAndHangsUpAndTheCallIsReported() throws Exception {
        SignedInApp user = new SignedInApp("1", "415583");
        VoipCallActivity screen = callScreen(new CallItem(new ContactItem(null, null, "Ann", LONDON), false));
        activeFragment(screen);
        String id = CallManager.getInstance().getActiveCall().getUniqueCallIdentifier();
        // The ongoing-call notification is id 1101; it is taken only once it offers exactly two
        // actions.
        Notification ongoing = waitFor(() -> notification(1101, 2));
        assertEquals("Ann", ongoing.extras.getString(Notification.EXTRA_TITLE));

        fire(action(ongoing, "Mute"));
        waitFor(() -> SoundManager.getInstance().isOutgoingMuteEnabled() ? true : null);
        // After muting, the notification is fetched again, because the action to press is now
        // "Unmute".
        fire(action(waitFor(() -> notification(1101, 2)), "Unmute"));
        waitFor(() -> SoundManager.getInstance().isOutgoingMuteEnabled() ? null : true);
        // The call lasts until its first RTCP report is out, a second in.
        TextView time = activeFragment(screen).getView().findViewById(R.id.call_status_or_time);
        // The timer text has a fixed "00:00:SS" form, so comparing strings works like comparing
        // times: "00:00:10" compares above "00:00:02".
        waitFor(() -> time.getText().toString().compareTo("00:00:02") >= 0 ? true : null);
        // Hang up uses the first notification's action.
        fire(action(ongoing, "Hang up"));
        waitFor(() -> CallManager.getInstance().isCompleted(id) && screen.isFinishing() ? true : null);

        // The call's quality statistics reach Medusa.
        waitFor(() -> LocalServer.medusaEvents().stream().anyMatch(event -> user.profile.getGuid().equals(event.get("guid"))
                && event.toString().contains("call_summary")) ? true : null);
    }

    @Test
    public void anIncomingAppCallRingsAndIsAcceptedBySwipingOrIgnoredFromTheNotification() throws Exception {
        new SignedInApp("1", "415584");
        String me = withRingtone();
        String[] first = new String[1];
        // Retries until ringIncomingCall returns a call id, keeping that id for the checks below.
        waitFor(() -> (first[0] = Endpoint.ringIncomingCall(me, "\"Bob\" <sip:+14155550199@voodoo.com>")));
        // The ringing screen is started from the application, not from an open activity.
        Intent ringing = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(IncomingCallActivity.class.getName(), ringing.getComponent().getClassName());
        IncomingCallActivity incoming = open(IncomingCallActivity.class, ringing);
        assertEquals("+1-4155550199", ((TextView) incoming.findViewById(R.id.userName)).getText().toString());
        // The ringing notification is id 1102 with two actions, the first of which is "Ignore".
        Notification ring = waitFor(() -> notification(1102, 2));
        assertEquals("Ignore", ring.actions[0].title.toString());

        // Dragging the call button 400 pixels to the right accepts the call and opens the call
        // screen.
        Intent accepted = swipe(incoming, 400);
        assertEquals(VoipCallActivity.class.getName(), accepted.getComponent().getClassName());
        VoipCallActivity screen = open(VoipCallActivity.class, accepted);
        activeFragment(screen);
        assertEquals(AppCallState.ACTIVE, CallManager.getInstance().getCallState(first[0]));
        screen.findViewById(R.id.call_end).performClick();
        waitFor(() -> CallManager.getInstance().isCompleted(first[0]) ? true : null);

        // The second call is rung with no screen opened for it and is dismissed only through the
        // notification's Ignore action.
        String second = Endpoint.ringIncomingCall(me, "\"Bob\" <sip:+14155550199@voodoo.com>");
        fire(action(waitFor(() -> notification(1102, 2)), "Ignore"));
        waitFor(() -> CallManager.getInstance().isCompleted(second) ? true : null);
    }

    @Test
    public void aCallItsCallerEndsBeforeItIsAnsweredIsMissedAndItsNotificationCallsBack() throws Exception {
        new SignedInApp("1", "415587");
        String me = withRingtone();
        String[] id = new String[1];
        waitFor(() -> (id[0] = Endpoint.ringIncomingCall(me, "\"Bob\" <sip:+14155550199@voodoo.com>")));
        open(IncomingCallActivity.class, waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        // The caller ends the call before it is answered; hangUpIncomingCall must report success.
        assertTrue(Endpoint.hangUpIncomingCall(id[0]));

        // The missed-call notification is id 1104 with one action, which calls back.
        Notification missed = waitFor(() -> notification(1104, 1));
        // The shadow gives the PendingIntent's saved intent without sending it.
        Intent callBack = shadowOf(missed.actions[0].actionIntent).getSavedIntent();
        assertEquals(CallInitiatorActivity.class.getName(), callBack.getComponent().getClassName());
        assertEquals("missed_call_notification", callBack.getStringExtra("source"));
        CallInitiatorActivity chooser = open(CallInitiatorActivity.class, callBack);
        // The chooser opened by the call-back shows the caller's number as "+1-4155550199".
        assertEquals("+1-4155550199", ((TextView) waitFor(() -> (DialogFragment) chooser.getSupportFragmentManager()
                .findFragmentByTag("CallInitiatorActivity")).getView().findViewById(R.id.contact_number)).getText().toString());
    }

    @Test
    public void anAppToAppCallToAnOnlineAppUserIsOfferedAndPlacedWithoutACost() throws Exception {
        // The friend signs in first and the caller second; the later sign-in is the user who
        // places the call.
        PhoneNumber friend = new SignedInApp("1", "415586").number;
        new SignedInApp("1", "415585");
        Intent p2p = choose(friend, R.id.ringo_p2p_section);
        assertEquals(P2PCallInitiatorActivity.class.getName(), p2p.getComponent().getClassName());
        Activity warning = open(P2PCallInitiatorActivity.class, p2p);
        Dialog dialog = ((DialogFragment) ((AppCompatActivity) warning).getSupportFragmentManager()
                .findFragmentByTag("WiFiQualityWarningDialog")).getDialog();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(warning).getNextStartedActivity();
        // The call screen's intent carries the CallItem under "extra_call", marked as a P2P call.
        assertTrue(((CallItem) call.getParcelableExtra("extra_call")).isP2PCall());

        View panel = activeFragment(open(VoipCallActivity.class, call)).getView();
        TextView time = panel.findViewById(R.id.call_status_or_time);
        waitFor(() -> time.getText().toString().startsWith("00:00:") ? true : null);
        // An app-to-app call shows no total cost.
        assertEquals(View.GONE, panel.findViewById(R.id.call_screen_total_cost).getVisibility());
    }

    /** The phone has a ringtone to ring with; returns the user's SIP URI, once the VoIP account is up. */
    private static String withRingtone() {
        waitFor(() -> CallManager.getInstance());
        // Sets a media-store URI as the system ringtone. ShadowMediaPlayer is given media info for
        // it, a 1000 ms duration with no preparation delay, so the player has data for that source
        // when the phone rings.
        Uri ringtone = Uri.parse("content://media/internal/audio/media/1");
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), ringtone),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return AccountService.getInstance(null).getAccount().getUserURI();
    }

    /** The call screen as the VoIP call initiator opens it. */
    private static VoipCallActivity callScreen(CallItem call) {
        waitFor(() -> CallManager.getInstance());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoipCallActivity.class);
        // Uses the same "extra_call" key under which the chooser's intent carries its CallItem.
        intent.putExtra("extra_call", call);
        return open(VoipCallActivity.class, intent);
    }

    /** The connected call's panel. */
    private static Fragment activeFragment(VoipCallActivity screen) {
        return waitFor(() -> {
            Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The fragment's view must exist as well, since callers read views from it straight
            // away.
            return fragment instanceof ActiveCallFragment && fragment.getView() != null ? fragment : null;
        });
    }

    /** The app's notification with the id, once it offers that many actions. */
    private static Notification notification(int id, int actions) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null unless the action count matches exactly, so waitFor keeps polling while the
        // notification shows a different set of actions.
        return notification != null && notification.actions != null && notification.actions.length == actions ? notification : null;
    }

    private static PendingIntent action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) {
                return action.actionIntent;
            }
        }
        // Fails the test when no action has exactly that title.
        throw new AssertionError("no action " + title);
    }

    /** Sends the action and runs the service it starts. */
    private static void fire(PendingIntent action) throws Exception {
        action.send();
        // The app starts other services too; the action's is the last one started.
        Intent started = null;
        // Drains the queue of started services and keeps only the last intent.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started = next;
        }
        // Runs the receiver service with that intent through create and one start command, so the
        // action takes effect in the test.
        Robolectric.buildIntentService(ActiveCallNotificationReceiverService.class, started).create().startCommand(0, 1);
    }

    /** Drags the call button by dx and drops it; returns the screen that opens. */
    private static Intent swipe(IncomingCallActivity incoming, int dx) {
        // Lets the first 400 ms of main-looper work run before the slider's positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        CallSliderView slider = incoming.findViewById(R.id.callButtonBoundarySlider);
        int[] button = new int[2];
        int[] origin = new int[2];
        slider.findViewById(R.id.callButton).getLocationOnScreen(button);
        slider.getLocationOnScreen(origin);
        // The drop point is the call button's position relative to the slider, moved dx pixels
        // right and a fixed 61 pixels down.
        slider.onDrag(slider, DragEvent.obtain(DragEvent.ACTION_DROP, button[0] - origin[0] + dx,
                button[1] - origin[1] + 61, 0, 0, 0, null, null, null, null, null, false));
        return shadowOf(incoming).getNextStartedActivity();
    }

    private static void tap(View view) {
        // A down and an up at (1, 1), 50 ms apart, make one tap; the idle afterwards runs any work
        // the tap posted.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the chooser for a dialled number, taps the option and returns the screen it opens. */
    private static Intent choose(PhoneNumber number, int option) {
        onWifi();
        // Waits until the config has call flows for "US" and CallManager exists, before the
        // chooser is opened.
        waitFor(() -> ServiceFactory.getConfigService().hasCallFlows("US") && CallManager.getInstance() != null ? true : null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallInitiatorActivity.class);
        // The dialled number is wrapped as an unsaved contact in a Call, with "dialer" as the
        // source.
        intent.putExtra("call_item", new Call.CallBuilder().addContact(new UnsavedContact(number)).build());
        intent.putExtra("source", "dialer");
        CallInitiatorActivity chooser = open(CallInitiatorActivity.class, intent);
        // Waits for the chooser's dialog fragment, tagged "CallInitiatorActivity", then clicks the
        // requested option in its view.
        waitFor(() -> (DialogFragment) chooser.getSupportFragmentManager().findFragmentByTag("CallInitiatorActivity"))
                .getView().findViewById(option).performClick();
        return waitFor(() -> shadowOf(chooser).getNextStartedActivity());
    }

    /** The device is on Wi-Fi. */
    private static void onWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected and available Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }
}
