/*
 * Picks a checker by ISO country code: exactly "CA" gets the area-code based Canadian checker, and
 * any other code gets the default that always answers true.
 */
package co.prisalor.app.utils.province_data;

import android.content.Context;

public class ProvinceCheckService {

    public static final String ISO_CODE_CANADA = "CA";

    public static ProvinceChecker forCountry(Context context, String countryISOCode) {
        return countryISOCode.equals(ISO_CODE_CANADA) ? CanadaProvinceChecker.getInstance(context) : DefaultProvinceChecker.getInstance();
    }
}
