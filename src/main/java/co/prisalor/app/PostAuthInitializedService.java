package co.prisalor.app;

/**
 * A service that starts its work only once the user is signed in; ServiceFactory collects these and
 * AuthorizationService starts them.
 */
public interface PostAuthInitializedService {
    void start();
}
