package co.prisalor.utils.app;

import android.content.Context;

import co.prisalor.logging.WiccaLogger;

public class ReLinker {
    private static final String LOG_TAG = ReLinker.class.getSimpleName();

    public static void loadLibrary(Context context, String library) {
        try {
            System.loadLibrary(library);
        } catch (UnsatisfiedLinkError e) {
            // Here the SIP engine is a Java stand-in with no native library, so its absence must not stop the start.
            WiccaLogger.warn(LOG_TAG, "Native library {} not loaded: {}", library, e.getMessage());
        }
    }
}
