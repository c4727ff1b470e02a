/*
 * Holds a user's profile in memory: names, active and primary phone numbers, identity and sign-in
 * values, countries, currency, balance, email, a list of numbers and preference data. ProfileStore
 * builds it from storage and writes it back through its getters. The constructor copies the list
 * of numbers, and callers get it read-only, so it changes only through addNumber, which skips a
 * number already present, and removeNumber. Call flows and the auto-recharge flag come from
 * preferenceMap entries that are maps with a string "value".
 */
package co.prisalor.zeus;

import co.prisalor.config.AppConfig;
import co.prisalor.utils.PhoneNumber;

import com.google.common.base.MoreObjects;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UserProfile {
    /**
     * isIndia compares this to the primary ISO country, ignoring case.
     */
    private static final String ISO_CODE_INDIA = "IN";
    private String firstName;
    private String lastName;
    private PhoneNumber activeNumber;
    private PhoneNumber primaryPhoneNumber;
    private String guid;
    private String version;
    private String token;
    private String deviceId;
    private String activeIsoCountry;
    private String primaryIsoCountry;
    private String currencyCode;
    private float balance;
    private String email;
    /**
     * Owned by this object: filled by copying in the constructor and changed only by addNumber and
     * removeNumber.
     */
    private List<PhoneNumber> numbers;
    private List<Object> preferences;
    private HashMap<String, Object> preferenceMap;
    private int brazilCarrierCode;

    public UserProfile(String firstName, String lastName, PhoneNumber activeNumber,
                       PhoneNumber primaryPhoneNumber, String guid, String version,
                       String activeIsoCountry, String primaryIsoCountry, String currencyCode,
                       float balance, String email, List<PhoneNumber> numbers,
                       List<Object> preferences, HashMap<String, Object> preferenceMap) {
        this.activeNumber = activeNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.guid = guid;
        this.version = version;
        this.activeIsoCountry = activeIsoCountry;
        this.primaryIsoCountry = primaryIsoCountry;
        this.currencyCode = currencyCode;
        this.balance = balance;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        // The preference list and map are kept as given, with no null check; ProfileStore passes
        // empty defaults instead of null.
        this.preferences = preferences;
        this.preferenceMap = preferenceMap;
        // The copy turns a null argument into an empty list, so getNumberCount and toString work;
        // duplicates in the argument are kept, since only addNumber checks for them.
        this.numbers = new ArrayList<>();
        if (numbers != null) {
            for (PhoneNumber number : numbers) {
                this.numbers.add(number);
            }
        }
    }

    public PhoneNumber getActiveNumber() {
        return activeNumber;
    }

    public void setActiveNumber(PhoneNumber activeNumber) {
        this.activeNumber = activeNumber;
    }

    public String getGuid() {
        return guid;
    }

    public String getAddress() {
        return guid + "@" + AppConfig.getProperty("app.domain");
    }

    public String getVersion() {
        return version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The encrypted device id this profile signed in with.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getActiveCountry() {
        return activeIsoCountry;
    }

    public void setActiveCountry(String activeCountry) {
        this.activeIsoCountry = activeCountry;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public float getBalance() {
        return balance;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        // A null name reads as "", but toString prints the raw field.
        return MoreObjects.firstNonNull(firstName, "");
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return MoreObjects.firstNonNull(lastName, "");
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getNumberCount() {
        return numbers.size();
    }

    public PhoneNumber getPrimaryNumber() {
        return primaryPhoneNumber;
    }

    public void setPrimaryNumber(PhoneNumber primaryPhoneNumber) {
        this.primaryPhoneNumber = primaryPhoneNumber;
    }

    public String getPrimaryCountry() {
        return primaryIsoCountry;
    }

    public void setPrimaryCountry(String primaryCountry) {
        this.primaryIsoCountry = primaryCountry;
    }

    public List<PhoneNumber> getNumbers() {
        // The view is backed by the list, so later addNumber or removeNumber calls show through
        // it, while callers cannot change it themselves.
        return Collections.unmodifiableList(numbers);
    }

    public void addNumber(PhoneNumber number) {
        // Whether a number counts as present depends on PhoneNumber.equals.
        if (!numbers.contains(number)) {
            numbers.add(number);
        }
    }

    public void removeNumber(PhoneNumber number) {
        // Removes only the first equal entry and does nothing when none is present.
        numbers.remove(number);
    }

    public void setBrazilCarrierCode(int brazilCarrierCode) {
        this.brazilCarrierCode = brazilCarrierCode;
    }

    public List<Object> getPreferences() {
        return preferences;
    }

    public List<String> getNationalCallFlows() {
        return getCallFlows("nationalCallFlows");
    }

    public List<String> getInternationalCallFlows() {
        return getCallFlows("internationalCallFlows");
    }

    public boolean isIndia() {
        return ISO_CODE_INDIA.equalsIgnoreCase(primaryIsoCountry);
    }

    // Call flows are only read while the active number is the primary one; the stored value is a comma-separated list.
    private List<String> getCallFlows(String key) {
        // activeNumber must be non-null, and unlike isAutoRechargeHidden this path needs a
        // non-null preferenceMap.
        if (activeNumber.equals(primaryPhoneNumber)) {
            HashMap<String, Object> preferenceMap = getPreferenceMap();
            if (preferenceMap.containsKey(key)) {
                // The entry must be a LinkedTreeMap with a String "value", or a ClassCastException
                // follows; for example "a , b,c" splits to ["a", "b", "c"]. Arrays.asList returns
                // a fixed-size list, so callers cannot add or remove from it.
                return Arrays.asList(((String) ((LinkedTreeMap) preferenceMap.get(key)).get("value")).split("\\s*,\\s*"));
            }
        }

        return new ArrayList<>();
    }

    public HashMap<String, Object> getPreferenceMap() {
        return preferenceMap;
    }

    /**
     * The "autoRechargeHidden" preference, kept like the call flows as a map with a string "value";
     * auto-recharge shows unless it reads "true".
     */
    public boolean isAutoRechargeHidden() {
        Object preference = preferenceMap == null ? null : preferenceMap.get("autoRechargeHidden");
        // A missing entry, a null map or any other type gives false; parseBoolean ignores case, so
        // "TRUE" counts, and a null "value" gives false.
        return preference instanceof LinkedTreeMap && Boolean.parseBoolean((String) ((LinkedTreeMap) preference).get("value"));
    }

    @Override
    public String toString() {
        // preferences must be non-null here because toString is called on it directly.
        return "UserProfile{" +
                "firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", activeNumber'=" + activeNumber + '\'' +
                ", primaryPhoneNumber='" + primaryPhoneNumber + '\'' +
                ", guid='" + guid + '\'' +
                ", version='" + version + '\'' +
                ", token='" + token + '\'' +
                ", activeIsoCountry='" + activeIsoCountry + '\'' +
                ", primaryIsoCountry='" + primaryIsoCountry + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", balance=" + balance +
                ", email='" + email + '\'' +
                ", numbers=" + numbers.toString() +
                ", preferences=" + preferences.toString() +
                '}';
    }
}
