/*
 * Base callback whose onAppReady hook does nothing unless a subclass overrides it.
 */
package co.prisalor.utils;

public abstract class AppReadyCallback {
    public void onAppReady() {

    }
}
