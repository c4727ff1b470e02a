package co.prisalor.app;

import android.content.Context;

import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.event.Event;

import com.demach.konotor.Konotor;

/**
 * The app's side of the Konotor support chat: whether chat is offered in the user's active country,
 * the unread count, the GCM key Konotor pushes with, and the event that tells screens a chat message
 * arrived.
 */
public class KonotorService {
    private static final String LOG_TAG = KonotorService.class.getSimpleName();

    public final Event<Void> konotorMessageEventHandler = new Event<>("KonotorMessage");

    private final Context context;
    private final ZeusService zeusService;
    private final OnboardingService onboardingService;
    private final ConfigService configService;

    public KonotorService(Context context, ZeusService zeusService, OnboardingService onboardingService,
                          ConfigService configService) {
        this.context = context;
        this.zeusService = zeusService;
        this.onboardingService = onboardingService;
        this.configService = configService;
    }

    /**
     * Chat is offered when the country configuration of the user's active country allows it.
     */
    public boolean isChatSupported() {
        return configService.isSupportChatEnabled(zeusService.getProfile().getActiveCountry());
    }

    /**
     * Konotor handles its pushes only for a signed-in user whose country offers chat.
     */
    public boolean isKonotorEnabled() {
        return onboardingService.isSignedIn() && isChatSupported();
    }

    public int getUnreadCount() {
        return Konotor.getInstance(context).getUnreadMessageCount();
    }

    public void notifyMessageEvent() {
        konotorMessageEventHandler.fire(null);
    }

    public void updateGcmKey(String registrationId) {
        WiccaLogger.debug(LOG_TAG, "Passing the GCM registration id to Konotor");
        Konotor.getInstance(context).updateGcmRegistrationId(registrationId);
    }
}
