/*
 * Decides whether a dialled number is outside the caller's province by comparing countries first
 * and then three-digit area codes. The constructor reads a JSON asset that maps area codes to
 * provinces into a map, once. isOutOfProvince takes the active country and number from the current
 * user profile. It returns true when the dialled number's region differs from that country;
 * otherwise it looks up both numbers' area codes in the map. A lookup miss for the caller's area
 * code, including when the asset failed to load, counts as out of province.
 */
package co.prisalor.app.utils.province_data;

import android.content.Context;
import android.content.res.AssetManager;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.PhoneNumberBoilingUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CanadaProvinceChecker implements ProvinceChecker {

    private static final String LOG_TAG = CanadaProvinceChecker.class.getSimpleName();

    private static final String CANADA_PROVINCE_DATA_FILE_LOCATION = "province_data/canada.json";

    /**
     * Shared instance built by the first getInstance call; the context passed to any later call is
     * ignored.
     */
    private static ProvinceChecker instance;

    private final AssetManager assetManager;
    /**
     * Keys are area codes exactly as they appear in the JSON and values are province strings; the
     * map stays empty if loading fails.
     */
    private HashMap<String, String> areaCodeToProvinceMap = new HashMap<>();

    public static ProvinceChecker getInstance(Context context) {
        if (instance == null) {
            instance = new CanadaProvinceChecker(context.getAssets());
        }
        return instance;
    }

    public CanadaProvinceChecker(AssetManager assetManager) {
        this.assetManager = assetManager;
        // Loading happens in the constructor, so the map is complete before any check runs.
        loadProvinceData();
    }

    @Override
    public boolean isOutOfProvince(PhoneNumber toNumber) {
        ZeusService zeusService = ServiceFactory.getZeusService();
        UserProfile currentProfile = zeusService.getProfile();

        final String fromNumberCountryCode = currentProfile.getActiveCountry();
        // The caller's active country is passed as the default region, so a number written without
        // a country code resolves to the caller's own country.
        final String toNumberCountryCode = PhoneNumberBoilingUtils.getRegionCode(toNumber, fromNumberCountryCode);

        // check if fromNumberCountryCode and toNumberCountryCode match, if not trigger out of province(yes)

        if (!fromNumberCountryCode.equals(toNumberCountryCode)) {
            return true;
        }

        // check the fromNumber and toNumber provinces, if different trigger out of province(yes)

        PhoneNumber fromNumber = currentProfile.getActiveNumber();

        if (!isSameProvince(fromNumber, toNumber)) {
            return true;
        }

        return false;
    }

    private void loadProvinceData() {
        try {
            final String provinceJson = readAsset(CANADA_PROVINCE_DATA_FILE_LOCATION);
            final JSONObject parsedJson = new JSONObject(provinceJson);
            loadProvinceMap(parsedJson);
        } catch (JSONException | IOException e) {
            // The error is only logged and the checker still works with an empty map, which makes
            // every same-country call count as out of province.
            WiccaLogger.error(LOG_TAG, "Exception in parsing provinceInfo " + e);
        }
    }

    private void loadProvinceMap(JSONObject provinceData) throws JSONException {
        Iterator<?> keys = provinceData.keys();

        while (keys.hasNext()) {
            final String areaCode = keys.next().toString();
            // Each value is cast to String, so the JSON values are expected to be province names
            // written as strings.
            final String province = (String) provinceData.get(areaCode);
            areaCodeToProvinceMap.put(areaCode, province);
        }
    }

    private String readAsset(String assetFileLocation) throws IOException {
        final InputStream is = assetManager.open(assetFileLocation);
        final int size = is.available();
        final byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer, Charsets.UTF_8);
    }

    private boolean isSameProvince(PhoneNumber fromNumber, PhoneNumber toNumber) {
        final String provinceFrom = getProvince(fromNumber);
        final String provinceTo = getProvince(toNumber);
        // An unknown caller area code gives a null provinceFrom and so false, meaning it counts as
        // a different province; an unknown callee area code fails the equals check the same way.
        return provinceFrom != null && provinceFrom.equals(provinceTo);
    }

    private String getProvince(PhoneNumber toNumber) {
        String nationalNumber = toNumber.getNationalNumber();
        // Takes the first three characters of the national number as the area code, e.g.
        // 4165550100 gives 416; the national number must hold at least three characters.
        final String areaCode = nationalNumber.substring(0, 3);
        return areaCodeToProvinceMap.get(areaCode);
    }
}
