/*
 * Static helpers that read user details from a Context stored through setContext. The SIM country
 * and account lookups read that context, so setContext must be called before getCountryCode or
 * getGoogleAccountName.
 */
package co.prisalor.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Currency;
import java.util.Locale;

public final class UserInfoHelper {
    private static final String LOG_TAG = UserInfoHelper.class.getSimpleName();

    /**
     * Shared by every caller. Each call to setContext replaces it.
     */
    private static Context context;

    private UserInfoHelper(){

    }

    public static void setContext(final Context context) {
        UserInfoHelper.context = context;
    }

    public static String getFullName() {
        String fullNmae = null;
        String firstName = getFirstName();
        String lastName = getLastName();

        // Joins whichever names are present, with a space when there are both. If neither is
        // present, the result is null.
        if(firstName == null && lastName == null){
            fullNmae = null;
        }else if(firstName == null){
            fullNmae = lastName;
        }else if(lastName == null){
            fullNmae = firstName;
        }else{
            fullNmae = firstName + " " + lastName;
        }
        return fullNmae;
    }

    public static String getFirstName() {
        return null;
    }

    public static String getLastName() {
        return null;
    }

    public static String getCountryCode() {
        return getSimCountry();
    }

    private static String getSimCountry() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's ISO country code, upper-cased, for example "us" becomes "US".
        return tm.getSimCountryIso().toUpperCase();
    }


   public static String getGoogleAccountName() {
       String accountName = null;

       AccountManager am = AccountManager.get(context);

       // Takes only the first account of type "com.google". With no such accounts, the result is
       // null.
       Account[] accounts = am.getAccountsByType("com.google");
       if (accounts.length > 0) {
           if(accounts[0].name != null){
               accountName = accounts[0].name;
           }
       }
       return accountName;
   }


    public static String getCurrencyCode(String countryCode) {
        // Only the country sets the currency. Currency.getInstance throws IllegalArgumentException
        // for a country code it doesn't support.
        return Currency.getInstance(new Locale(Locale.getDefault().getLanguage(), countryCode)).getCurrencyCode();
    }
}
