/*
 * Loads two JSON assets, one of supported countries and one of all countries. Each maps an ISO
 * country code to an object holding a "calling_code". For each file it builds maps by ISO code and
 * by display name. From the name map it then forms three lists in display-name order: names,
 * calling codes and CountryInfo objects. Index i refers to the same country in all three lists.
 * createInstance does all the loading in the constructor, and getInstance returns null until it
 * has been called. A read or parse failure is logged, and the lists are built from whatever
 * entries were added before it.
 */
package co.prisalor.app.utils.country_data;

import android.content.res.AssetManager;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.UIUtils;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryData {

    private static final String LOG_TAG = CountryData.class.getSimpleName();

    private static final String COUNTRY_DATA_FILE_LOCATION = "country_data/SupportedCountries.json";

    private static final String ALL_COUNTRY_DATA_FILE_LOCATION = "country_data/AllCountries.json";

    /**
     * Null until createInstance runs. Each later call replaces it with a freshly loaded instance.
     */
    private static CountryData _instance;

    private final AssetManager _assetManager;

    /**
     * Each getter returns the live field rather than a copy, so a caller's changes alter the
     * shared data.
     */
    public ArrayList<String> getSortedCountryList() {
        return _sortedCountryList;
    }

    public ArrayList<String>  getSortedListOfAllCountries() {
        return _sortedListOfAllCountries;
    }

    public List<String>  getSortedCountryCodes() {
        return _sortedCountryCodes;
    }
    public List<String>  getSortedListOfAllCountryCodes() {
        return _sortedListOfAllCountryCodes;
    }
    public  List<CountryInfo> getSortedCountryInfoList() {
        return _sortedCountryInfoList;
    }

    public  List<CountryInfo> getSortedCountryInfoListOfAllCountries() {
        return _sortedCountryInfoListOfAllCountries;
    }

    private Map<String, CountryInfo> _isoCountryToCountryInfoMap = new HashMap<>();
    /**
     * Keyed by display name. If two ISO codes resolve to the same name, the later one replaces the
     * earlier, so the sorted lists can be shorter than the ISO map.
     */
    private Map<String, CountryInfo> _countryNameToCountryInfoMap = new HashMap<>();
    private ArrayList<String> _sortedCountryList = new ArrayList<>();
    private List<String> _sortedCountryCodes = new ArrayList<>();
    private ArrayList<CountryInfo>  _sortedCountryInfoList = new ArrayList<>();


    private Map<String, CountryInfo> _isoCountryToCountryInfoMapOfAllCountries = new HashMap<>();
    private Map<String, CountryInfo> _countryNameToCountryInfoMapOfAllCountries = new HashMap<>();
    private ArrayList<String> _sortedListOfAllCountries = new ArrayList<>();
    private List<String> _sortedListOfAllCountryCodes = new ArrayList<>();
    private ArrayList<CountryInfo>  _sortedCountryInfoListOfAllCountries = new ArrayList<>();


    public static  CountryData getInstance(){
        return _instance;
    }


    public static void createInstance(AssetManager assetManager) {
        _instance = new CountryData(assetManager);
    }

    private CountryData(AssetManager assetManager) {
        _assetManager = assetManager;
        init();
    }


    public CountryInfo getCountryInfoFromIsoCode(String isoCode) {
        // Looks only in the supported countries; an unknown code returns null.
        return _isoCountryToCountryInfoMap.get(isoCode);
    }

    private void init() {
        // The two loads fill separate fields, so their order does not matter.
        initSupportedCountries();
        initAllCountries();
    }

    private void initAllCountries() {
        try {
            String dataForAllCountries = getFileContents(ALL_COUNTRY_DATA_FILE_LOCATION);
            JSONObject countryData = new JSONObject(dataForAllCountries);
            populateMapsFromJSONObject(countryData, _isoCountryToCountryInfoMapOfAllCountries, _countryNameToCountryInfoMapOfAllCountries);
        } catch (JSONException e) {
            WiccaLogger.logE(LOG_TAG, "Exception in parsing countryInfo " + e);
        } catch (IOException e) {
            WiccaLogger.logE(LOG_TAG, "Exception in loading the CountryData file " + e);
        }
        // This runs after the catch blocks, so the lists are always formed. If the file failed
        // before any entry was read, they stay empty.
        formSortedAllCountryList();
        formSortedAllCountryCodesList();
        formSortedAllCountryInfoList();

    }

    private void initSupportedCountries() {
        try {
            String dataForSupportedCountries = getFileContents(COUNTRY_DATA_FILE_LOCATION);
            JSONObject countryData = new JSONObject(dataForSupportedCountries);
            populateMapsFromJSONObject(countryData, _isoCountryToCountryInfoMap, _countryNameToCountryInfoMap);
        } catch (JSONException e) {
            WiccaLogger.logE(LOG_TAG, "Exception in parsing countryInfo " + e);
        } catch (IOException e) {
            WiccaLogger.logE(LOG_TAG, "Exception in loading the CountryData file " + e);
        }
        formSortedCountryList();
        formSortedCountryCodesList();
        formSortedCountryInfoList();
    }

    private String getFileContents(String location) throws IOException {
        int size;
        InputStream is = _assetManager.open(location);
        size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        // The asset bytes are decoded as UTF-8.
        return new String(buffer, Charsets.UTF_8);
    }

    private void populateMapsFromJSONObject(JSONObject countryData, Map<String, CountryInfo> isoCountryToCountryInfoMap, Map<String, CountryInfo> countryNameToCountryInfoMap) throws JSONException {
        Iterator iterator = countryData.keys();
        while (iterator.hasNext()) {
            String isoCountry = iterator.next().toString();
            // Each value must be an object with "calling_code". A missing key throws
            // JSONException, which ends the loop and keeps the entries already added.
            String callingCode = ((JSONObject) countryData.get(isoCountry)).getString("calling_code");
            // The name from UIUtils becomes the map key, and that key drives all the sorting.
            String countryName = UIUtils.getCountryName(isoCountry);
            CountryInfo countryInfo = new CountryInfo(callingCode, countryName, isoCountry);
            isoCountryToCountryInfoMap.put(isoCountry, countryInfo);
            countryNameToCountryInfoMap.put(countryName, countryInfo);
        }
    }

    private void formSortedCountryList() {
        List<String> countryList = new ArrayList<>(_countryNameToCountryInfoMap.keySet());
        // This is natural String order, which is case-sensitive and by code point. For example,
        // "Åland" sorts after "Zambia", because Å comes after every ASCII letter.
        Collections.sort(countryList);
        _sortedCountryList.addAll(countryList);
    }

    private void formSortedCountryCodesList() {

        // A TreeSet orders keys the same way Collections.sort does. So the calling code at index i
        // belongs to the country name at index i in the sorted name list.
        SortedSet<String> keys = new TreeSet<>(_countryNameToCountryInfoMap.keySet());
        for (String key : keys) {
            _sortedCountryCodes.add(_countryNameToCountryInfoMap.get(key).getCallingCode());
        }
    }
    private void formSortedCountryInfoList(){
        // Uses the same ordering again, so CountryInfo entries line up index by index with the
        // name and code lists.
        SortedSet<String> keys = new TreeSet<>(_countryNameToCountryInfoMap.keySet());
        for (String key : keys) {
            _sortedCountryInfoList.add(_countryNameToCountryInfoMap.get(key));
        }
    }

    /**
     * Mirrors the supported-country list building, but for the all-countries maps and lists.
     */
    private void formSortedAllCountryList() {
        List<String> countryList = new ArrayList<>(_countryNameToCountryInfoMapOfAllCountries.keySet());
        Collections.sort(countryList);
        _sortedListOfAllCountries.addAll(countryList);
    }

    private void formSortedAllCountryCodesList() {

        SortedSet<String> keys = new TreeSet<>(_countryNameToCountryInfoMapOfAllCountries.keySet());
        for (String key : keys) {
            _sortedListOfAllCountryCodes.add(_countryNameToCountryInfoMapOfAllCountries.get(key).getCallingCode());
        }
    }
    private void formSortedAllCountryInfoList(){
        SortedSet<String> keys = new TreeSet<>(_countryNameToCountryInfoMapOfAllCountries.keySet());
        for (String key : keys) {
            _sortedCountryInfoListOfAllCountries.add(_countryNameToCountryInfoMapOfAllCountries.get(key));
        }
    }
}
