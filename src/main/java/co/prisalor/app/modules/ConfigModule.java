/*
 * Loads the app's configuration from bundled assets for a given category by passing a fixed list
 * of config names to AppConfig. Any IOException from that load is rethrown unchecked, so a failed
 * load stops the caller instead of leaving settings half loaded.
 */
package co.prisalor.app.modules;

import android.content.res.AssetManager;

import co.prisalor.config.AppConfig;

import java.io.IOException;

public class ConfigModule {

    private static final String ENDPOINTS = "endpoints";
    private static final String RELEASE_CONFIG_VALUE = "release";
    private static final String STAGING_SERVER_CONFIG_VALUE = "server-staging";

    /**
     * The three config names go to AppConfig in this order, together with the asset source and the
     * category the caller gives.
     */
    public static void loadConfig(AssetManager assetManager, String category) {
        try {
            String[] configs = {"app-release", "server-prod", ENDPOINTS};
            AppConfig.loadConfigs(configs, assetManager, category);
        } catch (IOException e) {
            // The cause is kept on the RuntimeException, so the original I/O error still shows in
            // its stack trace.
            throw new RuntimeException("Could not load config values", e);
        }
    }

    public static boolean isStagingServer() {
        return "server-prod".equals(STAGING_SERVER_CONFIG_VALUE);
    }
}
