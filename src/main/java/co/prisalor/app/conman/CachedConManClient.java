/*
 * Serves per-country selling prices from a JSON key-value store and asks the ConMan client when
 * the store has no entry. Next to each cached response it records a last-synced time for that
 * route. Store keys are built from a prefix plus source ISO, destination ISO and call flow type:
 * one key holds the response and one holds the sync time. Server calls wait until
 * StreamClientUtils reports the stream client authorized, and the client's callbacks complete
 * settable futures. A successful server fetch raises pricesFetchedFromServer.
 */
package co.prisalor.app.conman;

import co.prisalor.app.conman.client.ConManClient;
import co.prisalor.app.conman.client.FetchPriceByCountryResponse;
import co.prisalor.app.conman.client.exceptions.SellingPricesAlreadyInSyncException;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;
import co.prisalor.utils.threading.ThrottledEvent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fetches selling prices from the server.
 * It also makes entries in the key value store.
 */

public class CachedConManClient {
    private static final String LOG_TAG = CachedConManClient.class.getSimpleName();
    /**
     * Raised after a successful single-price fetch or by-country fetch from the server, through a
     * ThrottledEvent built with a 1000L argument.
     */
    public final ThrottledEvent<Void> pricesFetchedFromServer = new ThrottledEvent<>("Prices fetched from server", 1000L);
    /**
     * Applies only to forced by-country fetches, through FutureUtils.withTimeout; the single-price
     * and change-time futures get no timeout here.
     */
    private static final int TIME_OUT_VALUE_IN_SECONDS = 10;
    /**
     * Key prefix for cached FetchPriceByCountryResponse entries; LAST_SYNCED_TIME_KEY is the
     * prefix for the matching sync timestamps.
     */
    private static final String KEY_PREFIX = "Conman_";
    private static final String LAST_SYNCED_TIME_KEY = "last_synced_time";
    private final ConManClient client;
    private final JsonKVStore store;

    public CachedConManClient(ConManClient client, JsonKVStore store) {
        this.client = client;
        this.store = store;
    }

    /**
     * A cached response comes back as an already-completed future, its prices stamped with the
     * stored last-synced time. On a miss the work passes to forceFetchPricesByCountry, which
     * carries the timeout. cookie and from are used only on the miss path.
     */
    public ListenableFuture<Map<String, PriceInfo>> fetchPricesByCountry(final String cookie,
                                                                         String srcCountryISO,
                                                                         String destCountryISO,
                                                                         PhoneNumber from,
                                                                         CallFlowType callFlowType) {
        ListenableFuture<Map<String, PriceInfo>> priceInfoByPrefixMap;
        String key = ConManService.buildStoreKey(KEY_PREFIX, srcCountryISO, destCountryISO, callFlowType);
        // Only the presence of the key decides a hit; the age of the cached entry is not checked
        // here.
        if (store.contains(key)) {
            WiccaLogger.debug(LOG_TAG, "Cache hit while fetching prices for : " + destCountryISO);
            FetchPriceByCountryResponse fetchPriceByCountryResponse = store.getObject(key, FetchPriceByCountryResponse.class);
            long lastSyncTime = getLastSyncedTime(srcCountryISO, destCountryISO, callFlowType);
            priceInfoByPrefixMap = Futures.immediateFuture(toPriceInfoMap(fetchPriceByCountryResponse, lastSyncTime));
        } else {
            WiccaLogger.debug(LOG_TAG, "Store miss while fetching prices for : " + destCountryISO);
            priceInfoByPrefixMap = forceFetchPricesByCountry(cookie, srcCountryISO, destCountryISO, from, callFlowType);
        }
        return priceInfoByPrefixMap;
    }

    public ListenableFuture<Long> getSellingPriceChangeTime(String cookie) {
        final SettableFuture<Long> sellingPriceChangeTimeFuture = SettableFuture.create();
        // The request is not sent until authorization, so the returned future completes later from
        // the client's callback.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> fetchSellingPriceChangeTime(cookie, sellingPriceChangeTimeFuture));
        return sellingPriceChangeTimeFuture;
    }

    /**
     * On failure the future is completed with the error.
     */
    final void fetchSellingPriceChangeTime(String cookie, final SettableFuture sellingPriceChangeTimeFuture) {
        ListenableFuture<Long> sellingPriceChangeTimeOperation = client.fetchSellingPriceChangeTime(cookie);
        Futures.addCallback(sellingPriceChangeTimeOperation, new FutureCallback<Long>() {
            @Override
            public void onSuccess(Long uptoDateTime) {
                sellingPriceChangeTimeFuture.set(uptoDateTime);
            }

            @Override
            public void onFailure(Throwable throwable) {
                sellingPriceChangeTimeFuture.setException(throwable);
            }
        });
    }

    /**
     * Like fetchSellingPriceChangeTime, a failed server call fails the returned future.
     */
    public ListenableFuture<PriceInfo> fetchPrice(String cookie,
                                                  PhoneNumber from,
                                                  PhoneNumber to,
                                                  CallFlowType callFlowType) {
        final SettableFuture<PriceInfo> sellingPriceFuture = SettableFuture.create();
        // Deferred until authorization in the same way. The single-number price that comes back is
        // not written to the store.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> fetchPriceFromServer(cookie, from, to, callFlowType, sellingPriceFuture));
        return sellingPriceFuture;
    }

    private void fetchPriceFromServer(String cookie,
                                      PhoneNumber from,
                                      PhoneNumber to,
                                      CallFlowType callFlowType,
                                      final SettableFuture sellingPriceFuture) {
        ListenableFuture<PriceInfo> priceOperation = client.fetchSellingPrice(cookie, from, to, callFlowType);
        Futures.addCallback(priceOperation, new FutureCallback<PriceInfo>() {
            @Override
            public void onSuccess(PriceInfo priceInfo) {
                // The event is raised before the caller's future is set.
                pricesFetchedFromServer.createDispatchTask((Void) null);
                sellingPriceFuture.set(priceInfo);
            }

            @Override
            public void onFailure(Throwable throwable) {
                sellingPriceFuture.setException(throwable);
            }
        });
    }

    public ListenableFuture<Map<String, PriceInfo>> forceFetchPricesByCountry(String cookie,
                                                                              String srcCountryISO,
                                                                              String destCountryISO,
                                                                              PhoneNumber from,
                                                                              CallFlowType callFlowType) {
        WiccaLogger.debug(LOG_TAG, "Force fetching price information for : " + destCountryISO);
        final SettableFuture<Map<String, PriceInfo>> futureSettable = SettableFuture.create();
        // Taken before the request is queued. The recorded sync time and the price stamps
        // therefore mark when the fetch was requested, not when the reply arrived.
        long currentTime = System.currentTimeMillis();
        // Argument order here is destination ISO, then source ISO, to match the parameter list of
        // forceFetchPricesFromServer.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> forceFetchPricesFromServer(cookie, destCountryISO, srcCountryISO, callFlowType, from, currentTime, futureSettable));
        // Callers receive the wrapped 10-second future, not futureSettable itself.
        return FutureUtils.withTimeout(futureSettable, TIME_OUT_VALUE_IN_SECONDS, TimeUnit.SECONDS);
    }

    final void forceFetchPricesFromServer(String cookie,
                                    final String destinationISO,
                                    final String srcISO,
                                    final CallFlowType callFlowType,
                                    PhoneNumber from,
                                    final long currentTime,
                                    final SettableFuture priceInfoByPrefixFuture) {
        long lastSyncTime = getLastSyncedTime(srcISO, destinationISO, callFlowType);
        // The route's stored last-synced time is sent with the request.
        ListenableFuture<FetchPriceByCountryResponse> responseOperation = client.fetchPriceByCountry(cookie, destinationISO, lastSyncTime, from, callFlowType);
        Futures.addCallback(responseOperation, new FutureCallback<FetchPriceByCountryResponse>() {
            @Override
            public void onSuccess(FetchPriceByCountryResponse fetchPriceByCountryResponse) {
                // On success the sync time is updated, the raw response is stored under the route
                // key, the caller's map is set, and then the event is raised.
                setLastSyncedTime(srcISO, destinationISO, callFlowType, currentTime);
                String key = ConManService.buildStoreKey(KEY_PREFIX, srcISO, destinationISO, callFlowType);
                store.putObject(key, fetchPriceByCountryResponse);
                // Prices are stamped with currentTime, matching the recorded sync time.
                priceInfoByPrefixFuture.set(toPriceInfoMap(fetchPriceByCountryResponse, currentTime));
                pricesFetchedFromServer.createDispatchTask((Void) null);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Already-in-sync is not treated as an error. The sync time is moved to now and
                // the response stored earlier is served, stamped with that new time. The path
                // expects a response already stored for this route, because it is read back
                // without a contains check.
                if (throwable instanceof SellingPricesAlreadyInSyncException) {
                    setLastSyncedTime(srcISO, destinationISO, callFlowType, System.currentTimeMillis());
                    FetchPriceByCountryResponse fetchPriceByCountryResponse = store.getObject(ConManService.buildStoreKey(KEY_PREFIX, srcISO, destinationISO, callFlowType), FetchPriceByCountryResponse.class);
                    // Reads back the time just written, so the stamp equals the
                    // System.currentTimeMillis() value above.
                    long lastSyncTime = getLastSyncedTime(srcISO, destinationISO, callFlowType);
                    Map<String, PriceInfo> priceInfoByPrefixMap = toPriceInfoMap(fetchPriceByCountryResponse, lastSyncTime);
                    priceInfoByPrefixFuture.set(priceInfoByPrefixMap);
                } else {
                    priceInfoByPrefixFuture.setException(throwable);
                }
            }
        });
    }

    /**
     * For a route never synced, the value is whatever store.getLong returns for an absent key.
     */
    public long getLastSyncedTime(String callerISO, String destinationISO, CallFlowType callFlowType) {
        return store.getLong(ConManService.buildStoreKey(LAST_SYNCED_TIME_KEY, callerISO, destinationISO, callFlowType));
    }

    /**
     * Flattens grouped prices into a map keyed by prefix, where every prefix of a group points to
     * one shared PriceInfo. Example: group A with prefixes "91" and "9198" plus group B with
     * "9180" gives three keys, and "91" and "9198" share A's object. A prefix that appears in two
     * groups keeps the later group's value.
     */
    private static Map<String, PriceInfo> toPriceInfoMap(FetchPriceByCountryResponse response, long syncTime) {
        Map<String, PriceInfo> priceInfoByPrefixMap = new HashMap<>();
        for (FetchPriceByCountryResponse.Group group : response.getGroups()) {
            PriceInfo priceInfo = new PriceInfo(group.effectivePrice, group.labelPrice, syncTime);
            for (String prefix : group.prefixList) {
                priceInfoByPrefixMap.put(prefix, priceInfo);
            }

        }
        return priceInfoByPrefixMap;
    }

    private void setLastSyncedTime(String callerISO, String destinationISO, CallFlowType callFlowType, long time) {
        store.putLong(ConManService.buildStoreKey(LAST_SYNCED_TIME_KEY, callerISO, destinationISO, callFlowType), time);
    }
}
