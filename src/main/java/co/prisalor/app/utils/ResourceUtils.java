/*
 * Maps a country code to a drawable named "iso_" plus the code lower-cased in the root locale, so
 * "DE" gives iso_de. It returns 0 for a null code or when no such drawable exists.
 */
package co.prisalor.app.utils;

import android.content.Context;
import android.support.annotation.DrawableRes;

import java.util.Locale;

public class ResourceUtils {

    @DrawableRes
    public static int getCountryFlagResId(String countryCode, Context context) {
        return countryCode != null ? context.getResources().getIdentifier("iso_" + countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName()) : 0;
    }
}
