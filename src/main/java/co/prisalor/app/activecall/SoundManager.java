/*
 * Holds the call's outgoing-mute and speaker flags and posts an event on the default EventBus
 * whenever either one actually changes. The speaker setter also switches the device speakerphone
 * through AudioManager. Mute only changes the flag and posts the event.
 */
package co.prisalor.app.activecall;

import android.media.AudioManager;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

import de.greenrobot.event.EventBus;

public class SoundManager {

    private static ILogger logger = LogFactoryWrapper.getLogger(SoundManager.class.getSimpleName());
    private static SoundManager instance;

    private final AudioManager audioManager;

    /**
     * Volatile because the flags are read from whichever thread handles the events.
     */
    private volatile boolean isOutGoingMuteEnabled;
    private volatile boolean isSpeakerEnabled;

    private EventBus eventBus;

    public SoundManager(final AudioManager audioManager) {
        this.audioManager = audioManager;
        this.isOutGoingMuteEnabled = false;
        this.isSpeakerEnabled = false;
        this.eventBus = EventBus.getDefault();
    }

    /**
     * Each call replaces the shared instance. Before the first call, getInstance returns null.
     */
    public synchronized static void initialize(final AudioManager am) {
        instance = new SoundManager(am);
    }

    public static SoundManager getInstance() {
        return instance;
    }

    public void setOutgoingMuteEnabled(boolean enabled) {
        logger.logFormatted(LOG_LEVEL.DEBUG, "set mute enabled, current: {}, new- outgoing : {}", isOutGoingMuteEnabled, enabled);

        // Setting the current value again does nothing, and no event is posted.
        if (isOutGoingMuteEnabled != enabled) {
            isOutGoingMuteEnabled = enabled;
            logger.logFormatted(LOG_LEVEL.DEBUG, "device set mute status has been set to, outgoing : {}, will be posting event", enabled);
            eventBus.post(new MuteSettingChangedEvent(enabled));
        }
    }

    public void setSpeakerEnabled(boolean enabled) {
        logger.logFormatted(LOG_LEVEL.DEBUG, "set is speaker enabled, current: {}, new : {} ", isSpeakerEnabled, enabled);
        // The flag is set before the post, so subscribers that read isSpeakerEnabled see the new
        // value. The flag reflects only changes made through this method.
        if (isSpeakerEnabled != enabled) {
            isSpeakerEnabled = enabled;
            audioManager.setSpeakerphoneOn(enabled);
            logger.logFormatted(LOG_LEVEL.DEBUG, "device set speaker status has been set to : {}, will be posting event", enabled);

            eventBus.post(new SpeakerSettingChangedEvent(enabled));
        }
    }


    public boolean isOutgoingMuteEnabled() {
        return isOutGoingMuteEnabled;
    }

    public boolean isSpeakerEnabled() {
        return isSpeakerEnabled;
    }


    public static class MuteSettingChangedEvent {
        private boolean isOutGoingMute;

        public MuteSettingChangedEvent(final boolean isOutGoingMute) {
            this.isOutGoingMute = isOutGoingMute;
        }

        public boolean isOutGoingMute() {
            return isOutGoingMute;
        }
    }


    public static class SpeakerSettingChangedEvent {
        private boolean isSpeakerOn;

        public SpeakerSettingChangedEvent(final boolean isSpeakerOn) {
            this.isSpeakerOn = isSpeakerOn;
        }

        public boolean isSpeakerOn() {
            return isSpeakerOn;
        }
    }


}
