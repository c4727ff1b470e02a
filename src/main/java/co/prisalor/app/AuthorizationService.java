package co.prisalor.app;

import co.prisalor.logging.WiccaLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts each post-auth service once the user is signed in: at once when a user name is stored,
 * otherwise when sign-up completes.
 */
public class AuthorizationService {
    private static final String LOG_TAG = AuthorizationService.class.getSimpleName();

    private final OnboardingService onboardingService;

    public AuthorizationService(OnboardingService onboardingService) {
        this.onboardingService = onboardingService;
    }

    public void authorize(final PostAuthInitializedService service) {
        final AtomicBoolean started = new AtomicBoolean(false);
        if (onboardingService.hasUserName()) {
            start(service, started);
        } else {
            onboardingService.signupCompletedEvent.addHandler(v -> start(service, started));
        }
    }

    private static void start(PostAuthInitializedService service, AtomicBoolean started) {
        if (started.compareAndSet(false, true)) {
            WiccaLogger.debug(LOG_TAG, "Starting " + service.getClass().getSimpleName());
            service.start();
        }
    }
}
