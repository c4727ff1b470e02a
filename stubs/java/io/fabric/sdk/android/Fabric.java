// Stand-in for Fabric (io.fabric.sdk.android.Fabric), a crash-reporting host: it keeps the kits it is
// given so that each can be found again; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {
    private static final Map<Class<?>, Kit> kits = new ConcurrentHashMap<>();

    public static void with(Context context, Kit... kitsToStart) {
        for (Kit kit : kitsToStart) {
            kits.put(kit.getClass(), kit);
        }
    }

    public static <T extends Kit> T getKit(Class<T> type) {
        return type.cast(kits.get(type));
    }
}
