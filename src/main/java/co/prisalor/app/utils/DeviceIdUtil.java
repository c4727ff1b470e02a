/*
 * Builds a JSON object with the device's IMEI and Android ID, encrypts its text with
 * SymmetricEncryptionProvider and returns the result. The key is derived from the KEY constant by
 * getEncryptionKey on each call.
 */
package co.prisalor.app.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import co.prisalor.app.utils.province_data.SymmetricEncryptionProvider;
import co.prisalor.logging.WiccaLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdUtil {

    private static final String KEY = "JdF28k`@\u0081;ASbs\u0088^]sxWVVST";

    private static final String IMEI_TAG = "imei";
    private static final String ANDROID_ID_TAG = "androidId";
    private static final String LOG_TAG = DeviceIdUtil.class.getSimpleName();


    public static String getEncryptedDeviceId(Context context) {
        JSONObject deviceIdJson = new JSONObject();
            // On a JSONException the failure is only logged, and whatever fields were already put
            // are still encrypted.
            try {
                deviceIdJson.put(IMEI_TAG, getImei(context));
                deviceIdJson.put(ANDROID_ID_TAG, getAndroidId(context));
            } catch (JSONException e) {
                WiccaLogger.debug(LOG_TAG, "Device Id JSON Exception");
            }
        String encryptedImei = SymmetricEncryptionProvider.encrypt(deviceIdJson.toString(), getEncryptionKey());
        WiccaLogger.debug(LOG_TAG, encryptedImei);
        return encryptedImei;
    }

    private static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId needs the READ_PHONE_STATE permission and can return null; JSONObject.put
        // with a null value removes the key instead of storing null.
        return telephonyManager.getDeviceId();
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getEncryptionKey() {
        // Lowers each character by its own index: index 0 is unchanged, index 3 drops by 3, and so
        // on. The resulting string is the key passed to encrypt.
        char chars[] = KEY.toCharArray();
        for (int index = 0; index < KEY.length(); index++) {
            chars[index] = (char)(chars[index] - index);
        }
        return String.valueOf(chars);
    }
}
