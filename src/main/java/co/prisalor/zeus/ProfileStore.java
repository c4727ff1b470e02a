/*
 * Saves a UserProfile as separate keys in a JsonKVStore and builds it again from them. saveProfile
 * writes each field under its own key, splits each phone number into a country code key and a
 * national number key, and stores the lists and map as objects. loadProfile reads the same keys
 * through the private getters and passes them to the UserProfile constructor, then sets the token
 * and device id, which the constructor does not take. A key name that changes in saveProfile must
 * change in its getter too.
 */
package co.prisalor.zeus;

import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.utils.PhoneNumber;

import com.google.common.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileStore {

    private static final String LOG_TAG = ProfileStore.class.getSimpleName();
    private final JsonKVStore kvStore;

    public ProfileStore(JsonKVStore kvStore) {
        this.kvStore = kvStore;
    }

    public UserProfile loadProfile() {
        // The arguments follow the constructor's order, so getCountry fills the active ISO country
        // and getPrimaryCountry fills the primary one.
        UserProfile userProfile = new UserProfile(getFirstName(), getLastName(), getActiveNumber(),
                getPrimaryNumber(), getGuid(), getVersion(), getCountry(), getPrimaryCountry(),
                getCurrencyCode(), getBalance(), getEmail(), getAllNumbers(), getPreferences(), getPreferenceMap());
        // Token and device id are not constructor parameters, so they are set after construction.
        userProfile.setToken(getToken());
        userProfile.setDeviceId(kvStore.getString("device_id"));
        return userProfile;
    }

    public void saveProfile(UserProfile userProfile) {
        kvStore.putString("first_name", userProfile.getFirstName());
        kvStore.putString("last_name", userProfile.getLastName());
        // Both the active and the primary number must be non-null, or this throws partway through,
        // after the name keys are already written; each put is a separate write.
        kvStore.putString("country_code", userProfile.getActiveNumber().getCountryCode());
        kvStore.putString("national_number", userProfile.getActiveNumber().getNationalNumber());
        kvStore.putString("primary_country_code", userProfile.getPrimaryNumber().getCountryCode());
        kvStore.putString("primary_national_number", userProfile.getPrimaryNumber().getNationalNumber());
        kvStore.putString("guid", userProfile.getGuid());
        kvStore.putString("version", userProfile.getVersion());
        kvStore.putString("token", userProfile.getToken());
        kvStore.putString("device_id", userProfile.getDeviceId());
        // The active country is stored under the plain "country" key, which getCountry reads back.
        kvStore.putString("country", userProfile.getActiveCountry());
        kvStore.putString("primary_country", userProfile.getPrimaryCountry());
        kvStore.putString("currency_code", userProfile.getCurrencyCode());
        kvStore.putFloat("balance", userProfile.getBalance());
        kvStore.putString("email", userProfile.getEmail());
        kvStore.putObject("all_numbers", userProfile.getNumbers());
        kvStore.putObject("preferences", userProfile.getPreferences());
        kvStore.putObject("preferenceMap", userProfile.getPreferenceMap());
    }

    private String getFirstName() {
        return kvStore.getString("first_name");
    }

    private String getLastName() {
        return kvStore.getString("last_name");
    }

    private String getVersion() {
        return kvStore.getString("version");
    }

    private String getGuid() {
        return kvStore.getString("guid");
    }

    /**
     * Builds the number again from the two keys that saveProfile writes for it.
     */
    private PhoneNumber getActiveNumber() {
        String countryCode = kvStore.getString("country_code");
        String nationalNumber = kvStore.getString("national_number");
        return new PhoneNumber(countryCode, nationalNumber);
    }

    private PhoneNumber getPrimaryNumber() {
        String countryCode = kvStore.getString("primary_country_code");
        String nationalNumber = kvStore.getString("primary_national_number");
        return new PhoneNumber(countryCode, nationalNumber);
    }

    private String getToken() {
        return kvStore.getString("token");
    }

    private String getCountry() {
        return kvStore.getString("country");
    }

    private String getPrimaryCountry() {
        return kvStore.getString("primary_country");
    }

    private String getCurrencyCode() {
        return kvStore.getString("currency_code");
    }

    private float getBalance() {
        return kvStore.getFloat("balance");
    }

    public void clear() {
        kvStore.clear();
    }

    public String getEmail() {
        return kvStore.getString("email");
    }

    /**
     * Unlike the preference getters, this has no empty default; the UserProfile constructor copies
     * into a new list and skips a null argument.
     */
    public ArrayList<PhoneNumber> getAllNumbers() {
        // The anonymous TypeToken subclass keeps the generic type, so the store is asked for a
        // list of PhoneNumber and not of raw objects.
        return (ArrayList<PhoneNumber>) kvStore.getObject("all_numbers", new TypeToken<ArrayList<PhoneNumber>>() {
        }.getType());
    }

    public List<Object> getPreferences() {
        List<Object> preferenceList = (List<Object>) kvStore.getObject("preferences", new TypeToken<ArrayList<Object>>() {
        }.getType());
        // An empty list stands in for a missing value because UserProfile.toString calls
        // preferences.toString().
        return preferenceList == null ? new ArrayList<>() : preferenceList;
    }

    private HashMap<String, Object> getPreferenceMap() {
        // Values are typed as Object; UserProfile later casts preference entries to LinkedTreeMap
        // with a string "value".
        HashMap<String, Object> preferenceMap = (HashMap<String, Object>) kvStore.getObject("preferenceMap", new TypeToken<HashMap<String, Object>>() {
        }.getType());
        // An empty map stands in for a missing value because getCallFlows calls containsKey on it
        // with no null check.
        return preferenceMap == null ? new HashMap<>() : preferenceMap;
    }
}
