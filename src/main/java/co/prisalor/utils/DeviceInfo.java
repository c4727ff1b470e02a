/*
 * Holds a description of a device and app and writes it out as name=value pairs, each ending in a
 * semicolon. Versions keep only digits and dots. App name and carrier have every other character
 * turned into an underscore. A null or empty value is written as undefined.
 */
package co.prisalor.utils;

import java.util.Locale;

public class DeviceInfo {

    /**
     * Both classes are negated: they match the characters to remove or replace, not the ones that
     * are kept.
     */
    private static final String ALLOWED_VALUE         = "[^0-9a-zA-Z\\.\\-]";
    private static final String ALLOWED_VERSION_VALUE = "[^0-9\\.]";

    public enum DeviceType    { mobile, desktop, browser, crx }
    public enum OS            { Android, iOS, WindowsPhone, Windows, OSX, Linux, Unknown }
    public enum DeviceNetworkType {
        /**
         * This text is what the serialized pair shows, for example cellular-4g rather than the
         * constant name.
         */
        wifi("wifi"), cellular_4g("cellular-4g"), cellular_3g("cellular-3g"), cellular ("cellular");

        private final String text;

        DeviceNetworkType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public final DeviceType       deviceType;
    public final OS               os;
    public final String           osVersion;
    public final String           appName;
    public final String           appVersion;
    public final String           carrier;
    public final DeviceNetworkType networkType;
    public final Locale           locale;
    public final String           deviceManufacturer;
    public final String           deviceModel;

    public DeviceInfo(DeviceType deviceType,
                      OS os,
                      String osVersion,
                      String appName,
                      String appVersion,
                      String carrier,
                      DeviceNetworkType networkType,
                      Locale locale, String deviceManufacturer, String deviceModel) {
        this.deviceType = deviceType;
        this.os = os;
        this.osVersion = osVersion;
        this.appName = appName;
        this.appVersion = appVersion;
        this.carrier = carrier;
        this.networkType = networkType;
        this.locale = locale;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
    }

    @Override
    public String toString() {
        // osVersion, appName, appVersion, carrier and locale must be non-null, because they are
        // sanitized or read before formatPair's null check. Example: mobile, Android, osVersion
        // "7.1.1 (beta)" starts "device-type=mobile;os=Android;os-version=7.1.1;".
        return formatPair("device-type", deviceType) +
               formatPair("os", os) +
               formatPair("os-version", sanitizeVersion(osVersion)) +
               formatPair("app-name", sanitizeValue(appName)) +
               formatPair("app-version", sanitizeVersion(appVersion)) +
               formatPair("carrier", sanitizeValue(carrier)) +
               formatPair("network-type", networkType) +
               formatPair("locale", locale.getLanguage() + "-" + locale.getCountry()) +
               formatPair("device-manufacturer", deviceManufacturer) +
               formatPair("device-model", deviceModel);
    }

    /**
     * Replace all characters other than digits, letters, "." and "-" with "_"
     */
    private static String sanitizeValue(String versionString) {
        return versionString.replaceAll(ALLOWED_VALUE, "_");
    }

    private static String sanitizeVersion(String versionString) {
        return versionString.replaceAll(ALLOWED_VERSION_VALUE, "");
    }

    private static String formatPair(String name, Object value) {
        // An empty string, including one emptied by sanitizing, is also written as undefined.
        if (value == null || value.toString().length() == 0) {
            return String.format("%s=%s;", name, "undefined");
        } else {
            return String.format("%s=%s;", name, value.toString());
        }
    }

}
