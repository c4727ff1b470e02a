/*
 * Holds app-wide configuration in static fields: properties loaded from asset files, plus the
 * version name passed in at load time.
 */
package co.prisalor.config;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
    private static Properties sProperties = new Properties();
    private static String appVersionName;

    public static void loadConfigs(String[] files, AssetManager assetManager, String versionName) throws IOException {
        appVersionName = versionName;
        for (String file : files) {
            InputStream inputStream = assetManager.open("config/" + file + ".properties");
            // All files load into one Properties, so a key in a later file overrides the same key
            // from an earlier file.
            sProperties.load(inputStream);
            inputStream.close();
        }
    }

    public static String getProperty(String element) {
        return sProperties.getProperty(element);
    }

    public static boolean getBoolean(String element) {
        // A missing key gives null, which Boolean.valueOf turns into false; only "true", in any
        // letter case, gives true.
        return Boolean.valueOf(getProperty(element));
    }

    public static String getAppVersionName() {
        return appVersionName;
    }
}
