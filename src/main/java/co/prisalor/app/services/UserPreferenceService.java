/*
 * Reads and writes user calling preferences as booleans in a KeyValueStore, one key per setting.
 * Domestic calling is stored per country under a key built from a prefix plus the upper-cased
 * country code, and it counts as enabled when never set. Call interception has separate
 * international and local keys, each split by roaming, and the interstitial flags are only ever
 * set to true here.
 */
package co.prisalor.app.services;

import co.prisalor.kvstore.KeyValueStore;

public class UserPreferenceService {

    /**
     * Local intercept setting when not roaming; initCallFlowPreferences writes only this key.
     */
    public static final String LOCAL_CALL_INTERCEPTOR_SETTINGS_KEY = "call_intercept_local_v2";
    public static final String LOCAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY = "call_intercept_roaming_local";
    public static final String INTERNATIONAL_CALL_INTERCEPTOR_SETTINGS_KEY = "call_intercept";
    public static final String INTERNATIONAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY = "call_intercept_roaming";
    public static final String ROAMING_MODE_ENABLED_KEY = "roaming_mode_enabled";
    public static final String INDIA_DOMESTIC_INTERSTITAL_SHOWN_KEY = "india_domestic_interstitial_shown";
    public static final String DOMESTIC_CALLING_ENABLED_SETTINGS_KEY = "domestic_calling_enabled";
    public static final String ROAMING_INTERSTITIAL_SHOWN_KEY = "wifi_roaming_interstitial_shown";

    private KeyValueStore kvStore;

    public UserPreferenceService(KeyValueStore kvStore) {
        this.kvStore = kvStore;
    }

    public boolean isDomesticCallingEnabled(String countryCode) {
        boolean isEnabled = true;
        // Upper-casing makes "in" and "IN" share one key, domestic_calling_enabledIN; prefix and
        // code are joined without a separator.
        String key = DOMESTIC_CALLING_ENABLED_SETTINGS_KEY + countryCode.toUpperCase();
        // Only a stored value overrides the default of true, so a country that was never
        // configured counts as enabled.
        if (kvStore.contains(key)) {
            isEnabled = kvStore.getBoolean(key);
        }
        return isEnabled;
    }

    public void setDomesticCallingEnabled(String countryCode, boolean isEnabled) {
        String key = DOMESTIC_CALLING_ENABLED_SETTINGS_KEY + countryCode.toUpperCase();
        kvStore.putBoolean(key, isEnabled);
    }

    public boolean isCallInterceptEnabled(boolean roaming) {
        // The roaming flag picks one of two independent keys; changing one never affects the
        // other.
        return roaming ? kvStore.getBoolean(INTERNATIONAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY) : kvStore.getBoolean(INTERNATIONAL_CALL_INTERCEPTOR_SETTINGS_KEY);
    }

    public void setCallInterceptEnabled(boolean roaming, boolean isEnabled) {
        if (roaming) {
            kvStore.putBoolean(INTERNATIONAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY, isEnabled);
        } else {
            kvStore.putBoolean(INTERNATIONAL_CALL_INTERCEPTOR_SETTINGS_KEY, isEnabled);
        }
    }

    public boolean isLocalCallInterceptEnabled(boolean roaming) {
        return roaming ? kvStore.getBoolean(LOCAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY) : kvStore.getBoolean(LOCAL_CALL_INTERCEPTOR_SETTINGS_KEY);
    }

    public void setLocalCallInterceptEnabled(boolean roaming, boolean isEnabled) {
        if (roaming) {
            kvStore.putBoolean(LOCAL_CALL_INTERCEPTOR_ROAM_SETTINGS_KEY, isEnabled);
        } else {
            kvStore.putBoolean(LOCAL_CALL_INTERCEPTOR_SETTINGS_KEY, isEnabled);
        }
    }

    /**
     * Once the user's country has call flows, its local calls are offered to the app as well.
     */
    public void initCallFlowPreferences() {
        // Enables local interception for the non-roaming case only; the roaming setting keeps
        // whatever value it had.
        setLocalCallInterceptEnabled(false, true);
    }

    public boolean isIndiaDomesticInterstitialShown() {
        return kvStore.getBoolean(INDIA_DOMESTIC_INTERSTITAL_SHOWN_KEY);
    }

    public void markIndiaDomesticInterstitialShown() {
        // One-way flag: this class sets it to true but never clears it.
        kvStore.putBoolean(INDIA_DOMESTIC_INTERSTITAL_SHOWN_KEY, true);
    }

    public boolean isWifiRoamingInterstitialShown() {
        return kvStore.getBoolean(ROAMING_INTERSTITIAL_SHOWN_KEY);
    }

    public void markWifiRoamingInterstitialShown() {
        // Likewise one-way; nothing in this class resets it.
        kvStore.putBoolean(ROAMING_INTERSTITIAL_SHOWN_KEY, true);
    }

    public boolean isRoamingModeEnabled() {
        return kvStore.getBoolean(ROAMING_MODE_ENABLED_KEY);
    }

    public void setRoamingModeEnabled(boolean val) {
        kvStore.putBoolean(ROAMING_MODE_ENABLED_KEY, val);
    }
}
