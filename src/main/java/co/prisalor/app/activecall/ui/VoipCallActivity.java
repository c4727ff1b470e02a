/*
 * Runs the screen for an ongoing VoIP call. On first creation it turns the speaker and mute off,
 * places an outgoing call or answers an incoming one through CallManager, and adds a call
 * fragment. After that, call-state callbacks and EventBus events drive updateCallFragment, which
 * either swaps the fragment in the container or pushes fresh arguments into it, comparing against
 * currentCallFragmentName. The CallManager listener and the EventBus registration are attached in
 * onResume and removed in onPause. Bluetooth SCO audio routing is set up in onCreate, follows
 * headset and speaker changes, and is released in onDestroy.
 */
package co.prisalor.app.activecall.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import co.prisalor.R;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.activecall.ICallStateListener;
import co.prisalor.app.activecall.PstnCallRecordsHelper;
import co.prisalor.app.activecall.PstnCallStateEventPublisher;
import co.prisalor.app.activecall.SoundManager;
import co.prisalor.app.activecall.auth.AuthManager;
import co.prisalor.app.bluetooth.BluetoothWrapper;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.zeus.UserProfile;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class VoipCallActivity extends BaseActivity implements BluetoothWrapper.BluetoothChangeListener {

    private static final String LOG_TAG = VoipCallActivity.class.getSimpleName();
    private static final String CURRENT_FRAGMENT_NAME = "current_fragment_name";

    /**
     * The call this screen follows; the state listener can swap it for another call that starts
     * connecting or ringing after this one has completed.
     */
    CallItem callItem;
    private ICallStateListener callListener;
    private EventBus eventBus;
    private CallManager callManager;
    /**
     * Class name of the fragment in fragment_container; it is null until addCallFragment runs or
     * saved state restores it, and updateCallFragment calls equals on it.
     */
    private volatile String currentCallFragmentName = null;
    public static final String EXTRA_CALL = "extra_call";
    public static final String EXTRA_CALL_STATE = "extra_call_state";
    static ILogger logger = LogFactoryWrapper.getLogger(VoipCallActivity.class.getSimpleName());
    private BluetoothWrapper bluetoothWrapper;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole call and lets the screen show over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.active_call_activity);
        callManager = CallManager.getInstance();
        eventBus = EventBus.getDefault();
        callListener = createCallStateListener();
        callItem = getIntent().getParcelableExtra(EXTRA_CALL);
        // Volume keys adjust the voice-call stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // enableBluetoothIfAvailable does nothing while bluetoothWrapper is null, so the wrapper
        // is created first.
        initBluetooth();
        // route audio through bluetooth by default when it is available
        enableBluetoothIfAvailable();
        WiccaLogger.debug(LOG_TAG, "CallItem: " + callItem);

        // Placing or answering happens only on a fresh start; after recreation the call already
        // exists, so the item and fragment name come back from the saved bundle instead.
        if (savedInstanceState == null) {
            resetAudioRouting();
            if (!callItem.isIncomingCall()) {
                // startOutgoingCall sets the call id before addCallFragment builds arguments,
                // because those arguments look up the call state by that id.
                startOutgoingCall();
            } else {
                callManager.answerCall(callItem.getUniqueCallIdentifier());
            }
            addCallFragment();
        } else {
            callItem = savedInstanceState.getParcelable(EXTRA_CALL);
            currentCallFragmentName = savedInstanceState.getString(CURRENT_FRAGMENT_NAME);
            finishIfCallMissing();
        }

        logger.logFormatted(LOG_LEVEL.DEBUG, "on create, currentCall: {}, current fragment : {}", callItem, currentCallFragmentName);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Bundle bundle = outState;
        // A null outState is replaced by a new bundle, which is the one passed to super.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable(EXTRA_CALL, callItem);
        bundle.putString(CURRENT_FRAGMENT_NAME, currentCallFragmentName);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            // The action bar home item behaves like back, so it closes the screen only once the
            // call has completed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventBus.register(this);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        PstnCallRecordsHelper activeCallHelper = PstnCallRecordsHelper.getInstance();

        boolean activeIncomingPstnCalls = activeCallHelper.hasActiveCalls();
        logger.logFormatted(LOG_LEVEL.DEBUG, "is any incoming call active: {}", activeIncomingPstnCalls);

        // a phone call is active: dismiss the VoIP call and close this screen
        if (activeIncomingPstnCalls) {
            dismissCall();
            finish();
        } else {
            logger.logFormatted(LOG_LEVEL.DEBUG, "on resume, before attaching to call manager: {}, listener: {}", callManager, callListener);
            // The listener is attached before the update, so the update also picks up any state
            // change that happened while paused.
            callManager.addListener(callListener);
            updateCallFragment();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registrations made in onResume until the next resume.
        eventBus.unregister(this);
        callManager.removeListener(callListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disconnectBluetooth();
        // restore the default volume control stream
        setVolumeControlStream(Integer.MIN_VALUE);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while this call is still in progress.
        if (allCallsCompleted()) {
            finish();
        }
    }

    final void refreshOnUiThread() {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateCallFragment();
            }
        });
    }

    /**
     * Finishes when this call has completed; otherwise it compares the wanted fragment class with
     * the one shown. For example, an outgoing call showing OutgoingCallFragment that becomes
     * active yields ActiveCallFragment, so the container is replaced and the stored name updated.
     * While the class stays the same, the existing fragment just receives new arguments.
     */
    final void updateCallFragment() {
        if (allCallsCompleted()) {
            logger.log(LOG_LEVEL.DEBUG, "All calls completed. Finishing activity");
            finish();
        } else {
            String newCallFragmentName = getRelevantFragmentName();
            WiccaLogger.debug(LOG_TAG, "Relevant fragment: " + newCallFragmentName);

            if (!currentCallFragmentName.equals(newCallFragmentName)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction tx = fragmentManager.beginTransaction();
                tx.replace(R.id.fragment_container, createFragment(newCallFragmentName));
                // commitAllowingStateLoss lets the swap go through even when it arrives after the
                // activity state was saved.
                tx.commitAllowingStateLoss();
                // Rebuilds the options menu for the new fragment.
                invalidateOptionsMenu();
                logger.logFormatted(LOG_LEVEL.DEBUG, "fragment replaced old fragment: {} new fragment: {}", currentCallFragmentName, newCallFragmentName);
                currentCallFragmentName = newCallFragmentName;
            } else {
                logger.logFormatted(LOG_LEVEL.DEBUG, "refresh for instance class: {}", newCallFragmentName);
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment == null) {
                    logger.log(LOG_LEVEL.DEBUG, "fragment fetched is null.. should not happen!");
                } else {
                    // Fresh arguments carry the current call state; the cast that follows relies
                    // on the container holding a BaseCallFragment, which every class
                    // getRelevantFragmentName picks is.
                    Bundle arguments = buildFragmentArguments();
                    ((BaseCallFragment) fragment).applyArguments(arguments);
                }
            }
        }
    }

    /**
     * Yields ActiveCallFragment when the call is active, when a hang-up was requested, or when the
     * call item is incoming. Only an outgoing call that is neither active nor being hung up gets
     * OutgoingCallFragment.
     */
    private String getRelevantFragmentName() {
        boolean isCallConnected = isCallConnected();
        boolean isCallIncoming = isCallIncoming();

        Class<? extends BaseCallFragment> fragmentClass;

        if (isCallConnected) {
            fragmentClass = ActiveCallFragment.class;
        } else if (isCallIncoming) {
            fragmentClass = ActiveCallFragment.class;
        } else {
            fragmentClass = callItem.isIncomingCall() ? ActiveCallFragment.class : OutgoingCallFragment.class;
        }

        return fragmentClass.getName();
    }

    private boolean isCallIncoming() {
        // True when CallManager holds a hang-up request for this call's id.
        return callManager.isHangRequested(callItem.getUniqueCallIdentifier());
    }

    final boolean allCallsCompleted() {
        // Only the followed call's id is checked, not every call known to CallManager.
        return callManager.isCompleted(callItem.getUniqueCallIdentifier());
    }

    private boolean isCallConnected() {
        return callManager.isActive(callItem.getUniqueCallIdentifier());
    }

    private ICallStateListener createCallStateListener() {
        // Each callback is moved onto the UI thread before it touches activity state.
        return new ICallStateListener() {
            @Override
            public void onCallStateChanged(final CallItem callItem, final AppCallState state) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleCallStateChange(callItem, state);
                    }
                });
            }

            private void handleCallStateChange(CallItem callItem, AppCallState state) {
                logger.logFormatted(LOG_LEVEL.DEBUG, "on call state change, callId: {}, new callState: {}", callItem.getUniqueCallIdentifier(), state);

                // Updates for the followed call refresh the screen. Once the followed call has
                // completed, another call reaching CONNECTING or RINGING is adopted and shown.
                if (VoipCallActivity.this.callItem.equals(callItem)) {
                    refreshOnUiThread();
                } else if (Arrays.asList(AppCallState.CONNECTING, AppCallState.RINGING).contains(state) && allCallsCompleted()) {
                    VoipCallActivity.this.callItem = callItem;
                    refreshOnUiThread();
                } else if (state.equals(AppCallState.COMPLETED) && allCallsCompleted()) {
                    // A COMPLETED state for another call closes this screen only once this call has
                    // completed too.
                    finish();
                } else if (callItem.isIncomingCall()) {

                }
            }
        };
    }

    /**
     * Refreshes the fragment when a hang up has been initiated.
     */
    public void onEvent(final CallManager.CallHangInitiatedEvent hangUpInitiatedEvent) {
        refreshOnUiThread();
    }

    /**
     * Finishes the activity when the phone is picked up.
     */
    public void onEvent(final PstnCallStateEventPublisher.PhonePickedUpEvent event) {
        finish();
    }

    private void dismissCall() {
        // Hangs up every call CallManager holds, not only the followed one.
        callManager.hangUpAllCalls();
    }

    private void resetAudioRouting() {
        // Each new call starts with the speaker off and outgoing audio unmuted.
        SoundManager.getInstance().setSpeakerEnabled(false);
        SoundManager.getInstance().setOutgoingMuteEnabled(false);
    }

    private AuthManager.AuthParams buildAuthParams(final ContactItem contactItem) {
        // The auth parameters combine the signed-in profile's guid and token with the callee's
        // phone number.
        UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
        return AuthManager.createAuthParams(userProfile.getGuid(), userProfile.getToken(), contactItem.getPhoneNumber());
    }

    private void addCallFragment() {
        // The name is stored before the fragment is built, so the first updateCallFragment
        // compares against the fragment actually added.
        currentCallFragmentName = getRelevantFragmentName();
        Fragment fragment = createFragment(currentCallFragmentName);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    private void startOutgoingCall() {
        // A null callItem skips placing the call; otherwise the id from the auth parameters
        // becomes the call's identifier before placeCall.
        if (callItem != null) {
            AuthManager.AuthParams authParams = buildAuthParams(callItem.getContactItem());
            callItem.setUniqueCallIdentifier(authParams.getCallId());
            callManager.placeCall(callItem, authParams);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
    }


    private Fragment createFragment(String fragmentName) {
        // Instantiates the fragment from its class name, which needs a public no-argument
        // constructor, with arguments built from the current state.
        return Fragment.instantiate(this, fragmentName, buildFragmentArguments());
    }

    private Bundle buildFragmentArguments() {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_CALL, callItem);
        String callId = callItem.getUniqueCallIdentifier();
        // The state is stored as its enum name, such as "RINGING", which the fragments turn back
        // into an AppCallState; getCallState must return a state here, since name() is called on
        // it.
        AppCallState appCallState = callManager.getCallState(callId);
        arguments.putString(EXTRA_CALL_STATE, appCallState.name());
        return arguments;
    }

    private void finishIfCallMissing() {
        String callId = callItem.getUniqueCallIdentifier();
        AppCallState appCallState = callManager.getCallState(callId);
        // A null state means CallManager has no record of the restored id, so the restored screen
        // closes instead of showing a stale call.
        if (appCallState == null) {
            logger.logFormatted(LOG_LEVEL.DEBUG, "callId {} not available in CallManager. Possible app restart. Finishing activity", callId);
            finish();
        }
    }

    private void initBluetooth() {
        bluetoothWrapper = BluetoothWrapper.getInstance(this);
        // This activity receives the headset and SCO callbacks, and the media receiver registered
        // here is unregistered in disconnectBluetooth.
        bluetoothWrapper.setBtChangesListener(this);
        bluetoothWrapper.registerMediaReceiver();
    }

    @Override
    public void onHeadsetStateChanged(boolean otherDeviceConnected) {
        // Audio moves to a newly connected headset only while the speaker is off; SCO is switched
        // off first, then on again if it is available.
        if (otherDeviceConnected && !SoundManager.getInstance().isSpeakerEnabled()) {
            WiccaLogger.debug(LOG_TAG, "Bluetooth device connected, routing audio through it");
            bluetoothWrapper.setScoOn(false);
            enableBluetoothIfAvailable();
        }
    }

    @Override
    public void onScoDisconnected() {
        // Losing the SCO link ends the followed call.
        callManager.hangUpCall(callItem.getUniqueCallIdentifier());
    }

    public void onEvent(SoundManager.SpeakerSettingChangedEvent speakerStateChange) {
        WiccaLogger.debug(LOG_TAG, "Speaker status changed. Is speaker on: " + speakerStateChange.isSpeakerOn());
        // With a headset connected, turning the speaker on takes audio off SCO, and turning it off
        // resets SCO and routes audio back to the headset when SCO is available.
        if (speakerStateChange.isSpeakerOn() && bluetoothWrapper.isHeadsetConnected()) {
            WiccaLogger.debug(LOG_TAG, "Speaker started, disabling bluetooth");
            bluetoothWrapper.setScoOn(false);
        }

        if (!speakerStateChange.isSpeakerOn() && bluetoothWrapper.isHeadsetConnected()) {
            bluetoothWrapper.setScoOn(false);
            enableBluetoothIfAvailable();
            WiccaLogger.debug(LOG_TAG, "Speaker stopped, enabling bluetooth");
        }
    }

    private void enableBluetoothIfAvailable() {
        // Enabling needs both the wrapper and an available SCO link; otherwise routing is left
        // unchanged.
        if (bluetoothWrapper != null && bluetoothWrapper.isScoAvailable()) {
            WiccaLogger.debug(LOG_TAG, "Try to enable bluetooth");
            bluetoothWrapper.setScoOn(true);
        }
    }

    private void disconnectBluetooth() {
        WiccaLogger.debug(LOG_TAG, "Disconnecting and unregistering bluetooth device");
        // SCO is switched off before the media receiver is unregistered.
        bluetoothWrapper.setScoOn(false);
        bluetoothWrapper.unregisterMediaReceiver();
    }
}
