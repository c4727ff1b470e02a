/*
 * Fallback checker for countries without province data: every number counts as out of province,
 * through one lazily created shared instance.
 */
package co.prisalor.app.utils.province_data;

import co.prisalor.utils.PhoneNumber;

public class DefaultProvinceChecker implements ProvinceChecker {

    private static DefaultProvinceChecker instance;

    public static ProvinceChecker getInstance() {
        if (instance == null) {
            instance = new DefaultProvinceChecker();
        }
        return instance;
    }

    @Override
    public boolean isOutOfProvince(PhoneNumber toNumber) {
        return true;
    }
}
