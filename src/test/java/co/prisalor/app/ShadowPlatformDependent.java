package co.prisalor.app;

import org.robolectric.annotation.Implements;

/**
 * RxJava 1 tells whether it runs on Android by starting android.os.Build through the system class
 * loader. Under Robolectric that is android-all's own class, which cannot start outside the sandbox,
 * and RxJava fails to load. On the JVM RxJava takes itself for a plain Java runtime instead.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {
    protected static void __staticInitializer__() {
    }
}
