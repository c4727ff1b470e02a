/*
 * Resolves the selling price of single destination numbers for one source/destination country pair
 * and call flow type. It looks in three places in turn: an in-memory map, a disk key-value store
 * keyed by formatted number, and the server. On a server lookup, one by-country fetch is held in
 * the future field and shared, and the number is matched to it by longest prefix. If nothing
 * matches or the country is unsupported, a single-number request follows. The constructor queues a
 * sync that refetches the country table and clears both caches when the stored sync time is older
 * than the given change time. Callbacks run on the supplied executor and read and reset the shared
 * future field.
 */
package co.prisalor.app.conman;

import co.prisalor.app.conman.client.exceptions.ISONotSupportedException;
import co.prisalor.app.conman.client.exceptions.InsufficientInfoException;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.app.constants.CallFlowType;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Price resolution logic is here.
 * sellingPriceCache and diskCache cache the fetched prices
 * fetchPriceByCountry() fetches price info from the conman server, if not found in memory
 * resolvePriceIndividually() fetches the price of a single number from the server
 * forceFetchPrices() carries out a re-sync to fetch updated prices from the server
 */

public class ConManPriceResolver {
    /**
     * Not final, because the constructor appends the destination ISO to give each resolver its own
     * log tag.
     */
    private String LOG_TAG = ConManPriceResolver.class.getSimpleName();
    /**
     * The shared by-country price map, either still in flight or complete. Null means the next
     * lookup or sync starts a new fetch.
     */
    private ListenableFuture<Map<String, PriceInfo>> future;
    private final CachedConManClient client;
    private final Executor executor;
    /**
     * Wrapped as a synchronized map because executor callbacks write to it as well as
     * getSellingPrice.
     */
    private final Map<PhoneNumber, PriceInfo> sellingPriceCache;
    /**
     * Holds one PriceInfo per formatted number, including the UNAVAILABLE_PRICE_INFO marker;
     * clearCaches calls clear on it.
     */
    private final JsonKVStore diskCache;

    private String srcIso;
    private final String destIso;
    private final String guid;
    private final PhoneNumber phoneNumber;
    private final CallFlowType callFlowType;

    public ConManPriceResolver(final CachedConManClient client,
                               String srcIso,
                               String destIso,
                               String guid,
                               PhoneNumber phoneNumber,
                               Executor executor,
                               JsonKVStore diskCache,
                               CallFlowType callFlowType,
                               long lastSyncedTime) {
        sellingPriceCache = Collections.synchronizedMap(new HashMap<>());
        this.client = client;
        this.srcIso = srcIso;
        this.destIso = destIso;
        this.guid = guid;
        this.phoneNumber = phoneNumber;
        this.callFlowType = callFlowType;
        this.executor = executor;
        this.diskCache = diskCache;
        LOG_TAG = LOG_TAG + "_" + destIso;
        // The sync is only queued on the executor, so the constructor returns before any server
        // call.
        scheduleSync(lastSyncedTime);
    }

    /**
     * A memory hit or disk hit returns an already-completed future, and a stored marker turns into
     * a failed one. A disk hit is also copied into the memory map. A miss returns a pending future
     * that an executor task completes later.
     */
    public synchronized ListenableFuture<PriceInfo> getSellingPrice(final PhoneNumber number) {
        ListenableFuture<PriceInfo> priceInfoFuture;
        if (sellingPriceCache.containsKey(number)) {
            PriceInfo priceInfo = sellingPriceCache.get(number);
            WiccaLogger.trace(LOG_TAG, "Cache hit while getting price for : " + number
                    + " : " + priceInfo);
            priceInfoFuture = toListenableFuture(priceInfo);
        } else if (diskCache.contains(number.getFormattedNumber())) {
            WiccaLogger.trace(LOG_TAG, "Disk hit while getting price for : " + number);
            PriceInfo priceInfo = diskCache.getObject(number.getFormattedNumber(), PriceInfo.class);
            sellingPriceCache.put(number, priceInfo);
            priceInfoFuture = toListenableFuture(priceInfo);
        } else {
            final SettableFuture<PriceInfo> settableFuture = SettableFuture.create();
            priceInfoFuture = settableFuture;
            // The pending future is completed either by the by-country path or by the
            // single-number fallback.
            executor.execute(() -> resolvePrice(number, settableFuture));
        }
        return priceInfoFuture;
    }

   /**
    * Entry points for executor tasks: resolvePrice goes to the by-country lookup and runSync goes
    * to the sync check.
    */
   final void resolvePrice(final PhoneNumber number, SettableFuture settableFuture) {
        fetchPriceByCountry(number, settableFuture);
    }

    final void runSync(long lastSynced) {
        syncSellingPrices(lastSynced);
    }

    /**
     * Can be called again later with a newer change time; each call queues one sync check.
     */
    public void scheduleSync(final long latestSyncTime) {
        executor.execute(() -> runSync(latestSyncTime));
    }

    /**
     * @param number
     * @param settableFuture
     * This function fetches selling price for a number from the server, if not found in memory
     */
    private void fetchPriceByCountry(final PhoneNumber number, final SettableFuture<PriceInfo> settableFuture) {
        WiccaLogger.trace(LOG_TAG, "Disk miss while getting price for : " + number);

        FutureCallback<Map<String, PriceInfo>> futureCallback = new FutureCallback<Map<String, PriceInfo>>() {
            @Override
            public void onSuccess(Map<String, PriceInfo> priceInfoByPrefix) {
                // Longest-prefix match of the full number against the country table.
                PriceInfo priceInfo = lookupPriceByPrefix(priceInfoByPrefix, number.getFullNumber());
                if (priceInfo != null) {
                    diskCache.putObject(number.getFormattedNumber(), priceInfo);
                    sellingPriceCache.put(number, priceInfo);
                    settableFuture.set(priceInfo);
                } else {
                    // No prefix matched, so the number is priced with a single-number request
                    // instead.
                    resolvePriceIndividually(number, settableFuture);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof ISONotSupportedException) {
                    // The by-country endpoint does not support this country, so the lookup falls
                    // back to a single-number request.
                    resolvePriceIndividually(number, settableFuture);
                } else {
                    // Clearing the shared future lets the next lookup retry the by-country fetch;
                    // the settable future here fails with the same cause.
                    ConManPriceResolver.this.future = null;
                    settableFuture.setException(throwable);
                }
            }
        };

        // Reuses a held fetch, so misses that overlap for this country share one by-country
        // request; a new fetch starts only when the field is null.
        if (future != null) {
            Futures.addCallback(future, futureCallback, executor);
        } else {
            WiccaLogger.trace(LOG_TAG, "Fetching price by country: " + destIso);
            // The client may answer straight from its store, and the request uses the resolver's
            // own phoneNumber, not the number being looked up.
            future = client.fetchPricesByCountry(guid, srcIso, destIso, phoneNumber, callFlowType);
            Futures.addCallback(future, futureCallback, executor);
        }
    }

    /**
     * @param latestChangeTime
     * This function is to carry out re-sync operations of selling price
     */
    private void syncSellingPrices(final long latestChangeTime) {
        // A change time of zero or less skips the sync.
        if (latestChangeTime > 0) {
            WiccaLogger.trace(LOG_TAG, "Syncing selling prices. New sync time: "
                    + latestChangeTime);
            final long lastSyncTime = client.getLastSyncedTime(srcIso, destIso, callFlowType);
            // Only a stored sync time strictly older than the change time forces a refetch. For
            // example, stored 1000 with change 1500 refetches, while stored 1500 does not.
            if (lastSyncTime < latestChangeTime) {
                WiccaLogger.warn(LOG_TAG, "Prices out of sync. Last sync time: " + lastSyncTime);
                if (future == null) {
                    // With no fetch held, the forced fetch becomes the shared future directly.
                    future = forceFetchPrices(latestChangeTime);
                } else {
                    // Otherwise the sync waits for the current fetch. After success it forces a
                    // refetch; after failure it clears the field and runs the sync check again.
                    Futures.addCallback(future, new FutureCallback<Map<String, PriceInfo>>() {
                        @Override
                        public void onSuccess(Map<String, PriceInfo> stringPriceInfoMap) {
                            forceFetchPrices(latestChangeTime);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            future = null;
                            syncSellingPrices(latestChangeTime);
                        }
                    }, executor);
                }
            } else {
                WiccaLogger.trace(LOG_TAG, "Prices already in sync");
            }
        }
    }

    /**
     * On success clearCaches cancels and nulls whatever future the field holds, then wipes both
     * caches, and the field is set to this fetch. Later lookups then match against the fresh
     * table. ISONotSupportedException leads to per-number resyncs of stale disk entries, while
     * other failures leave the field null.
     */
    private ListenableFuture<Map<String, PriceInfo>> forceFetchPrices(final Long latestChangeTime) {
        final ListenableFuture<Map<String, PriceInfo>> future =
                client.forceFetchPricesByCountry(guid, srcIso, destIso, phoneNumber, callFlowType);
        Futures.addCallback(future, new FutureCallback<Map<String, PriceInfo>>() {
            @Override
            public void onSuccess(Map<String, PriceInfo> map) {
                clearCaches();
                ConManPriceResolver.this.future = future;
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof ISONotSupportedException) {
                    resyncOutOfSyncPrices(latestChangeTime);
                } else {
                    ConManPriceResolver.this.future = null;
                }
            }
        }, executor);

        return future;
    }

    /**
     * @param destinationNumber
     * @param settableFuture
     * This function is to fetch selling price from the server alongwith callback handling, if number is not found in memory
     */
    private void resolvePriceIndividually(final PhoneNumber destinationNumber,
                                          final SettableFuture<PriceInfo> settableFuture) {
        WiccaLogger.trace(LOG_TAG, "Resolve price individually for : " + destinationNumber);
        // The resolver's own phoneNumber is the caller side and the looked-up number is the
        // destination.
        Futures.addCallback(client.fetchPrice(guid, phoneNumber, destinationNumber, callFlowType), new FutureCallback<PriceInfo>() {
            @Override
            public void onSuccess(PriceInfo priceInfo) {
                WiccaLogger.trace(LOG_TAG, "Disk cache updated for : " + destinationNumber
                        + " with cached SP : " + priceInfo);
                diskCache.putObject(destinationNumber.getFormattedNumber(), priceInfo);
                sellingPriceCache.put(destinationNumber, priceInfo);

                if (settableFuture != null) {
                    settableFuture.set(priceInfo);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The marker is stored in both caches, so later lookups fail at once in
                // toListenableFuture without a new request; this caller still gets the original
                // exception.
                if (throwable instanceof InsufficientInfoException) {
                    diskCache.putObject(destinationNumber.getFormattedNumber(), PriceInfo.UNAVAILABLE_PRICE_INFO);
                    sellingPriceCache.put(destinationNumber, PriceInfo.UNAVAILABLE_PRICE_INFO);
                }

                if (settableFuture != null) {
                    settableFuture.setException(throwable);
                }
            }
        }, executor);
    }

    /**
     * @param destinationNumber
     * This function is to carry out re-sync operations after fetching selling price by calling server API
     */
    private void resyncPrice(final PhoneNumber destinationNumber) {
        WiccaLogger.trace(LOG_TAG, "Re-syncing price for : " + destinationNumber);
        // Same request as resolvePriceIndividually, but with no waiting caller: it only refreshes
        // the caches. Failures other than InsufficientInfoException change nothing.
        Futures.addCallback(client.fetchPrice(guid, phoneNumber, destinationNumber, callFlowType), new FutureCallback<PriceInfo>() {
            @Override
            public void onSuccess(PriceInfo priceInfo) {
                WiccaLogger.trace(LOG_TAG, "Disk cache updated for : " + destinationNumber
                        + " with SP fetched from server : " + priceInfo);
                diskCache.putObject(destinationNumber.getFormattedNumber(), priceInfo);
                sellingPriceCache.put(destinationNumber, priceInfo);
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (throwable instanceof InsufficientInfoException) {
                    diskCache.putObject(destinationNumber.getFormattedNumber(), PriceInfo.UNAVAILABLE_PRICE_INFO);
                    sellingPriceCache.put(destinationNumber, PriceInfo.UNAVAILABLE_PRICE_INFO);
                }
            }
        }, executor);
    }

    /**
     * Cancels the shared fetch before wiping both caches, so every number is resolved from the
     * server again afterwards.
     */
    private void clearCaches() {
        if (future != null) {
            future.cancel(true);
            future = null;
        }
        diskCache.clear();
        sellingPriceCache.clear();
    }

    private void resyncOutOfSyncPrices(long latestChangeTime) {
        // Keys are parsed back with PhoneNumber.parse, which matches how this class writes them,
        // using formatted numbers.
        Map<String, PriceInfo> allPriceInfos = diskCache.getAllObjects(PriceInfo.class);
        for (Map.Entry<String, PriceInfo> entry : allPriceInfos.entrySet()) {
            // Strict comparison: an entry stamped exactly at the change time counts as current and
            // is not re-requested.
            if (latestChangeTime > entry.getValue().syncTime) {
                resyncPrice(PhoneNumber.parse(entry.getKey()));
            }
        }
    }

    /**
     * Drops one trailing character at a time and returns the first hit, so the longest matching
     * prefix wins. Example: for "919812" with keys "91" and "9198", the loop tries "919812", then
     * "91981", then "9198", and returns at "9198". If no prefix matches, or the input is empty,
     * the result is null.
     */
    private static PriceInfo lookupPriceByPrefix(Map<String, PriceInfo> priceInfoByPrefix, String e164Format) {
        int endIndexExcluded = e164Format.length();

        while (endIndexExcluded > 0) {  // Exit loop if endIndexExcluded <= 0
            String prefix = e164Format.substring(0, endIndexExcluded);
            if (priceInfoByPrefix.containsKey(prefix)) {
                return priceInfoByPrefix.get(prefix);
            }

            --endIndexExcluded;
        }

        return null;
    }

    private static ListenableFuture<PriceInfo> toListenableFuture(PriceInfo priceInfo) {
        // The marker, or a copy of it read back from the disk cache, turns into an
        // InsufficientInfoException failure.
        if (priceInfo.effectivePrice == PriceInfo.UNAVAILABLE_PRICE_INFO.effectivePrice
                && priceInfo.labelPrice == PriceInfo.UNAVAILABLE_PRICE_INFO.labelPrice
                && priceInfo.syncTime == PriceInfo.UNAVAILABLE_PRICE_INFO.syncTime) {
            return Futures.immediateFailedFuture(new InsufficientInfoException());
        } else {
            return Futures.immediateFuture(priceInfo);
        }
    }
}
