/*
 * Gathers the running device's carrier name, network type, locale, Android release, manufacturer,
 * device name and the configured app name and version into a DeviceInfo. It logs the result at
 * debug level and returns the serialized pair string from DeviceInfo.toString.
 */
package co.prisalor.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.network.IPHelper;
import co.prisalor.utils.network.objects.NetworkType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceInfoUtil {

    private static final String LOG_TAG = DeviceInfoUtil.class.getSimpleName();
    private static final String APP_NAME = "app.name";

    /**
     * Translates the network helper's types into the reported ones; 2G and unknown networks both
     * report plain cellular.
     */
    private static final Map<NetworkType, DeviceInfo.DeviceNetworkType> networkTypeMapping;

    static {
        networkTypeMapping = new HashMap<>();
        networkTypeMapping.put(NetworkType.TWO_G, DeviceInfo.DeviceNetworkType.cellular);
        networkTypeMapping.put(NetworkType.THREE_G, DeviceInfo.DeviceNetworkType.cellular_3g);
        networkTypeMapping.put(NetworkType.FOUR_G, DeviceInfo.DeviceNetworkType.cellular_4g);
        networkTypeMapping.put(NetworkType.WIFI, DeviceInfo.DeviceNetworkType.wifi);
        networkTypeMapping.put(NetworkType.UNKNOWN, DeviceInfo.DeviceNetworkType.cellular);
    }

    public static String getDeviceInfo(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager.getNetworkOperatorName();
        NetworkType currentNetworkType = IPHelper.getNetworkType(context);
        DeviceInfo.DeviceNetworkType currentDeviceNetworkType = networkTypeMapping.get(currentNetworkType);
        // Covers network types absent from the map, including a null result, so the network pair
        // is always written as a real type.
        if (currentDeviceNetworkType == null) {
            currentDeviceNetworkType = DeviceInfo.DeviceNetworkType.cellular;
        }
        Locale locale = context.getResources().getConfiguration().locale;
        String manufacturer = Build.MANUFACTURER;
        // Build.DEVICE is the device's design name, and it is reported as the model.
        String model = Build.DEVICE;
        DeviceInfo deviceInfo = new DeviceInfo(DeviceInfo.DeviceType.mobile, DeviceInfo.OS.Android, Build.VERSION.RELEASE,
                                               AppConfig.getProperty(APP_NAME), AppConfig.getAppVersionName(), carrier,
                                               currentDeviceNetworkType, locale, manufacturer, model);
        WiccaLogger.debug(LOG_TAG, "Device Info : " + deviceInfo);
        return deviceInfo.toString();
    }
}
