package co.prisalor.app.utils;

/**
 * Callback signalling whether the app became ready to use.
 */
public abstract class AppReadyCallback {

    /**
     * app is ready to be used
     */
    public void onReady() {}

    /**
     * invoked if app will not become ready to use
     */
    public void onFailure() {}
}
