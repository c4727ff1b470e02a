package co.prisalor.app.conman;

import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.conman.client.CountryConfigClient;
import co.prisalor.app.conman.client.CountryConfigClient.CountryConfigResponse;
import co.prisalor.app.conman.client.CountryConfigClient.CountryConfigResponse.CountryConfiguration;
import co.prisalor.app.utils.country_data.CountryData;
import co.prisalor.app.utils.country_data.CountryInfo;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.app.constants.CallFlowType;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Country configuration: the call flows, SIP proxies and switches of each country, fetched from the
 * country-config server at start and after sign-in and kept in the store for the next start, and the countries
 * the app supports, from the country data assets. A country without a configuration has no call
 * flows and every switch off.
 */
public class ConfigService implements PostAuthInitializedService {
    private static final String LOG_TAG = ConfigService.class.getSimpleName();
    private static final String CONFIGS_KEY = "country_configs";
    private static final Type CONFIGS_TYPE = new TypeToken<Map<String, CountryConfiguration>>() {
    }.getType();

    private final JsonKVStore store;
    private final ZeusService zeusService;
    private volatile Map<String, CountryConfiguration> configs;

    public ConfigService(JsonKVStore store, ZeusService zeusService) {
        this.store = store;
        this.zeusService = zeusService;
        Map<String, CountryConfiguration> storedConfigs = store.getObject(CONFIGS_KEY, CONFIGS_TYPE);
        configs = storedConfigs == null ? new HashMap<>() : storedConfigs;
    }

    @Override
    public void start() {
        String endpoint = AppConfig.getProperty("protocol.insecure") + zeusService.getProteusEndpoint() + AppConfig.getProperty("endpoint.suffix.conman");
        Futures.addCallback(new CountryConfigClient(endpoint).getCountryConfigs(), new FutureCallback<CountryConfigResponse>() {
            @Override
            public void onSuccess(CountryConfigResponse response) {
                WiccaLogger.debug(LOG_TAG, "Country configs received for {}", response.configs.keySet());
                configs = response.configs;
                store.putObject(CONFIGS_KEY, configs);
            }

            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.warn(LOG_TAG, "Country configs not fetched, keeping the stored ones: " + t);
            }
        });
    }

    private CountryConfiguration getConfig(String iso) {
        return iso == null ? null : configs.get(iso.toUpperCase(Locale.US));
    }

    /**
     * A new list on every call, so callers may change it.
     */
    public List<CallFlowType> getInternationalCallFlows(String iso) {
        CountryConfiguration config = getConfig(iso);
        return toCallFlows(config == null ? null : config.interNationalCallFlows);
    }

    public List<CallFlowType> getNationalCallFlows(String iso) {
        CountryConfiguration config = getConfig(iso);
        return toCallFlows(config == null ? null : config.nationalCallFlows);
    }

    /**
     * The international flows, then the national ones not among them.
     */
    public List<CallFlowType> getAllCallFlows(String iso) {
        Set<CallFlowType> callFlows = new LinkedHashSet<>(getInternationalCallFlows(iso));
        callFlows.addAll(getNationalCallFlows(iso));
        return new ArrayList<>(callFlows);
    }

    private static List<CallFlowType> toCallFlows(List<String> names) {
        List<CallFlowType> callFlows = new ArrayList<>();
        for (String name : names == null ? Collections.<String>emptyList() : names) {
            try {
                callFlows.add(CallFlowType.valueOf(name));
            } catch (IllegalArgumentException e) {
                WiccaLogger.warn(LOG_TAG, "Unknown call flow skipped: " + name);
            }
        }
        return callFlows;
    }

    /**
     * Whether calls within the country go through the app.
     */
    public boolean hasCallFlows(String iso) {
        return !getNationalCallFlows(iso).isEmpty();
    }

    public boolean hasAtMostOneCallFlow(String iso) {
        return getAllCallFlows(iso).size() <= 1;
    }

    public boolean isConferenceSupported(String iso) {
        return getAllCallFlows(iso).contains(CallFlowType.CONFERENCE);
    }

    /**
     * Local numbers may be called as international ones where the country has national flows.
     */
    public boolean isInternationalCallingAllowed(String iso) {
        return hasCallFlows(iso);
    }

    /**
     * Prices exist where some call flow does.
     */
    public boolean isPriceDisplayEnabled(String iso) {
        return !getAllCallFlows(iso).isEmpty();
    }

    /**
     * The free first call is a call-back.
     */
    public boolean isFreeCallEnabled(String iso) {
        return getAllCallFlows(iso).contains(CallFlowType.CALL_BACK);
    }

    /**
     * Contacts of every country are callable where the country has international flows.
     */
    public boolean isEnabledFor(String iso) {
        return !getInternationalCallFlows(iso).isEmpty();
    }

    public boolean isMissedCallVerificationEnabled(String iso) {
        CountryConfiguration config = getConfig(iso);
        return config != null && config.isMissedCallVerificationSupported;
    }

    public boolean isSupportChatEnabled(String iso) {
        CountryConfiguration config = getConfig(iso);
        return config != null && config.isSupportChatEnabled;
    }

    /**
     * The SIP proxies of the country, each "host:port".
     */
    public List<String> getProxyEndPoints(String iso) {
        CountryConfiguration config = getConfig(iso);
        return config == null || config.proxyEndPoints == null ? new ArrayList<>() : config.proxyEndPoints;
    }

    /**
     * Names of the supported countries, sorted, at the same index as their codes in
     * getCountryCodes.
     */
    public List<String> getCountries() {
        return CountryData.getInstance().getSortedCountryList();
    }

    /**
     * Calling codes ("+91") of the supported countries, in the order of getCountries.
     */
    public List<String> getCountryCodes() {
        return CountryData.getInstance().getSortedCountryCodes();
    }

    /**
     * ISO codes of the supported countries.
     */
    public List<String> getSupportedCountryCodes() {
        List<String> isoCodes = new ArrayList<>();
        for (CountryInfo countryInfo : CountryData.getInstance().getSortedCountryInfoList()) {
            isoCodes.add(countryInfo.getIsoCountry());
        }
        return isoCodes;
    }
}
