/*
 * Plays a repeating beep while a call is in the CONNECTING state. start registers a call-state
 * listener and asks CallManager to load the sound file, keeping the future of its sound id.
 * Entering CONNECTING schedules emitBeep every four seconds after a one-second delay, and any
 * other state stops the sound and cancels the schedule. Each beep waits on the same load future,
 * so beeps play only once loading has succeeded and do nothing if it failed.
 */
package co.prisalor.app.activecall;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Emits a periodic beep tone to indicate to the user that the call is currently being setup.
 */
public class CallBeepEmitter {
    private static final ILogger logger = LogFactoryWrapper.getLogger(CallBeepEmitter.class.getSimpleName());
    private static final long TIME_DIFFERENCE_BETWEEN_SOUND= 4000;
    private static final long INITIAL_DELAY = 1000;
    private final String fullPathMediaFile;
    /**
     * Set by start; the scheduled beeps and the stop step all wait on this future.
     */
    private ListenableFuture<Integer> loadSoundFileFuture;
    /**
     * Null when no beep is scheduled, and reset to null on stop so the next CONNECTING state
     * schedules a fresh one.
     */
    private ScheduledFuture<?> beepSoundEmitterFuture;
    private final CallManager callManager;

    public CallBeepEmitter(final CallManager callManager,
                           final String fullPathMediaFile) {
        this.fullPathMediaFile = fullPathMediaFile;
        this.callManager = callManager;
    }

    /**
     * The listener registered here is the only path in this class that starts or stops beeping.
     */
    public void start() {
        callManager.addListener(createCallStateListener());
        loadSoundFileFuture = callManager.loadSoundFile(fullPathMediaFile);
    }

    private ScheduledFuture<?> scheduleBeepEmitter() {
        // With a 1000 ms initial delay and a 4000 ms period, beeps start 1 s, 5 s and 9 s after
        // CONNECTING and go on until cancelled.
        return RingoExecutors.app.scheduleAtFixedRate(() -> emitBeep(),
                INITIAL_DELAY, TIME_DIFFERENCE_BETWEEN_SOUND, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops any still-playing instance of the sound before playing it again, so successive beeps
     * don't overlap.
     */
    final void emitBeep() {
        logger.log(LOG_LEVEL.DEBUG, "Inside play beep runnable");
        Futures.addCallback(loadSoundFileFuture, new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer soundId) {
                callManager.stopSound(soundId);
                playBeepSound();
            }

            @Override
            public void onFailure(Throwable t) {
                // no operation
            }
        });
    }

    private void playBeepSound() {
        Futures.addCallback(loadSoundFileFuture, new FutureCallback<Integer>() {
            @Override
            public void onSuccess(Integer soundId) {
                callManager.playSound(soundId);
            }

            @Override
            public void onFailure(Throwable t) {
                // no operation
            }
        });
    }

    private ICallStateListener createCallStateListener() {
        return new ICallStateListener() {
            @Override
            public void onCallStateChanged(CallItem callItem, AppCallState appCallState) {
                logger.logFormatted(LOG_LEVEL.DEBUG, "on call state changed: {}", appCallState.name());
                if (appCallState.equals(AppCallState.CONNECTING)) {
                    startBeepEmitter();
                } else {
                    stopBeepEmitter();
                }
            }
        };
    }

    private void startBeepEmitter() {
        // Repeated CONNECTING notifications don't stack schedules: a new one is made only when
        // none exists or the last one was cancelled.
        if (beepSoundEmitterFuture == null || beepSoundEmitterFuture.isCancelled()) {
            beepSoundEmitterFuture = scheduleBeepEmitter();
        }
    }

    private void stopBeepEmitter() {
        if (beepSoundEmitterFuture != null && !beepSoundEmitterFuture.isCancelled()) {
            // Before cancelling, the loaded sound is stopped.
            Futures.addCallback(loadSoundFileFuture, new FutureCallback<Integer>() {
                @Override
                public void onSuccess(Integer soundId) {
                    callManager.stopSound(soundId);
                }

                @Override
                public void onFailure(Throwable t) {
                    // no op
                }
            });

            // Interrupts a beep task that is running at this moment. The stopSound callback above
            // runs on its own once the load future completes.
            beepSoundEmitterFuture.cancel(true);

            beepSoundEmitterFuture = null;
        }
    }
}
