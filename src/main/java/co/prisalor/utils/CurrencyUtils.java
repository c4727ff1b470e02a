/*
 * Formats money amounts for a country after multiplying them by a conversion rate. The currency
 * comes from a locale built from the device language and the given country. For the countries in
 * the map, a converted amount below one is shown in minor units, such as cents, instead of as a
 * fraction. getCurrencySymbol reads the same map before asking the platform.
 */
package co.prisalor.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CurrencyUtils {

    public static final double EPSILON = 0.0001;

    /**
     * Maps a country code to its minor-unit symbol. Only these countries get the sub-unit display.
     */
    private static final Map<String, String> whiteListedCountries;
    static {
        Map<String, String> aMap = new HashMap<>();
        aMap.put("US", "¢");
        aMap.put("GB", "p");
        aMap.put("AU", "¢");
        aMap.put("CA", "¢");
        aMap.put("DE", "c");
        aMap.put("IT", "c");
        aMap.put("SG", "S¢");
        aMap.put("ES", "c");
        aMap.put("CH", "Rp");
        aMap.put("BE", "c");
        aMap.put("NL", "c");
        whiteListedCountries = Collections.unmodifiableMap(aMap);
    }

    public static String formatCurrency(double amount, String country, double conversionRate) {
        return NumberFormat.getCurrencyInstance(localeFor(country)).format(amount * conversionRate);
    }

    public static String formatCurrencyWithSmallAmounts(double amount, String country, double conversionRate) {
        String currencyString;
        double convertedAmount = amount * conversionRate;
        // Example: amount 0.5 for US at rate 1 is 0.5 × 10^2 = 50, printed as "50.00¢" under an
        // English default locale.
        if (convertedAmount < 1 && whiteListedCountries.containsKey(country)) {
            convertedAmount = convertedAmount * Math.pow(10.0, Currency.getInstance(localeFor(country)).getDefaultFractionDigits());
            NumberFormat defaultFormat = DecimalFormat.getInstance();
            defaultFormat.setMinimumFractionDigits(2);
            defaultFormat.setMaximumFractionDigits(2);
            currencyString = defaultFormat.format(convertedAmount) + whiteListedCountries.get(country);
        } else {
            // Passes the unconverted amount, since formatCurrency applies the rate itself.
            currencyString = formatCurrency(amount, country, conversionRate);
        }
        return currencyString;
    }

    public static String formatCurrencyRounded(double amount, String country, double conversionRate) {
        return formatScaledAmount(amount, country, conversionRate, 1);
    }

    public static String formatScaledAmount(double amount, String country, double conversionRate, int scale) {
        // Output is only the number with exactly two decimals and no symbol. Example: 0.25 at rate
        // 2, scale 1, for GB gives 0.5 × 100 = "50.00", while a country outside the map gives
        // "0.50".
        double convertedAmount = (amount * conversionRate * scale);
        if (convertedAmount < 1 && whiteListedCountries.containsKey(country)) {
            convertedAmount = convertedAmount * Math.pow(10.0, Currency.getInstance(localeFor(country)).getDefaultFractionDigits());
        }
        NumberFormat defaultFormat = DecimalFormat.getInstance();
        defaultFormat.setMinimumFractionDigits(2);
        defaultFormat.setMaximumFractionDigits(2);
        return defaultFormat.format(convertedAmount);
    }

    public static String getCurrencySymbol(String country) {
        if (whiteListedCountries.containsKey(country)) {
            return whiteListedCountries.get(country);
        }
        return Currency.getInstance(localeFor(country)).getSymbol();
    }

    private static Locale localeFor(String countryCode) {
        // The language is the device default, so only the country picks the currency. The language
        // still affects separators and symbol placement.
        return new Locale(Locale.getDefault().getLanguage(), countryCode);
    }

}
