package co.prisalor.app.utils.province_data;

import co.prisalor.utils.PhoneNumber;

/**
 * Decides whether a call to a given number leaves the caller's province. The caller's side comes
 * from the implementation, not from a parameter.
 */
public interface ProvinceChecker {

    /**
     * isOutOfProvince: returns true if the fromPhoneNumber and toPhoneNumber are in different province. For example if
     * from is Canada Toronto and to is Canada Mississauga, it will return false.
     */
    boolean isOutOfProvince(PhoneNumber toNumber);
}
