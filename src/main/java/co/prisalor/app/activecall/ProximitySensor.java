/*
 * Turns the screen off near the ear during a call by holding a proximity wake lock. A call-state
 * listener registered on CallManager takes the lock and subscribes to speaker events when a call
 * starts connecting. It drops both when the call completes. While subscribed, speaker changes from
 * SoundManager release the lock when the speaker is on and retake it when it is off.
 */
package co.prisalor.app.activecall;

import android.os.PowerManager;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import de.greenrobot.event.EventBus;

public class ProximitySensor {

    private static final String TAG = ProximitySensor.class.getSimpleName();
    private static final ILogger logger = LogFactoryWrapper.getLogger(TAG);
    /**
     * Wake-lock level passed to PowerManager.newWakeLock for the proximity lock.
     */
    private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;

    private final PowerManager.WakeLock proximityWakeLock;
    private final SoundManager soundManager;
    private EventBus eventBus;

    public ProximitySensor(PowerManager powerManager, CallManager callManager, SoundManager soundManager) {
        // One lock is created per instance and reused across calls. It is only acquired and
        // released, never recreated.
        this.proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        this.soundManager = soundManager;
        this.eventBus = EventBus.getDefault();
        callManager.addListener(createCallStateListener());
    }


    private ICallStateListener createCallStateListener() {
        return new ICallStateListener() {
            @Override
            public void onCallStateChanged(CallItem call, AppCallState state) {
                super.onCallStateChanged(call, state);
                if (state.equals(AppCallState.CONNECTING)) {
                    // Speaker events are received for the whole call, whether or not the lock was
                    // taken here, so later speaker changes are seen during this call.
                    acquireProximityLock();
                    // The check stops a repeated CONNECTING state from registering the same
                    // subscriber twice.
                    if (!eventBus.isRegistered(ProximitySensor.this)) {
                        eventBus.register(ProximitySensor.this);
                    }
                } else if (state.equals(AppCallState.COMPLETED)) {
                    // Unsubscribes before releasing, so a speaker event after the call ends cannot
                    // take the lock again.
                    eventBus.unregister(ProximitySensor.this);
                    releaseProximityLock();
                }
            }


        };
    }

    /**
     * Reads the current state from SoundManager instead of the event. SoundManager sets its flag
     * before posting, so both agree.
     */
    public void onEvent(SoundManager.SpeakerSettingChangedEvent event) {
        boolean speakerOn = soundManager.isSpeakerEnabled();
        logger.logFormatted(LOG_LEVEL.DEBUG, "on event speaker change, current status: {}", speakerOn);

        if (speakerOn) {
            releaseProximityLock();
        } else {
            acquireProximityLock();
        }
    }


    private boolean acquireProximityLock() {
        logger.log(LOG_LEVEL.DEBUG, "attempting to acquire lock");
        boolean locked = false;
        // The lock is taken at most once at a time, and never while the speaker is on. In those
        // cases the method returns false.
        if (!proximityWakeLock.isHeld() && !soundManager.isSpeakerEnabled()) {
            logger.log(LOG_LEVEL.DEBUG, "acquiring lock");
            proximityWakeLock.acquire();
            locked = true;
        }
        return locked;
    }

    public void releaseProximityLock() {
        logger.log(LOG_LEVEL.DEBUG, "attempting to release lock");
        if (proximityWakeLock.isHeld()) {
            logger.log(LOG_LEVEL.DEBUG, "releasing lock");
            proximityWakeLock.release();
        }
    }


}
