/*
 * A country's calling code, display name and ISO code, built by CountryData from the asset JSON.
 * The fields are set only in the constructor and have no setters.
 */
package co.prisalor.app.utils.country_data;

public class CountryInfo {

    private String _callingCode;
    private String _countryName;
    private String _isoCountry;

    public CountryInfo(String callingCode, String countryName, String isoCountry) {
        _callingCode = callingCode;
        _countryName = countryName;
        _isoCountry = isoCountry;
    }

    public String getCountryName() {
        return _countryName;
    }

    public String getCallingCode() {
        return _callingCode;
    }

    public String getIsoCountry() {
        return _isoCountry;
    }
}
