/*
 * Compares the running platform's API level with a required minimum, inclusive.
 */
package co.prisalor.app.bluetooth;

import android.os.Build;

public class Compatibility {
    public static boolean isSdkAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }

}
