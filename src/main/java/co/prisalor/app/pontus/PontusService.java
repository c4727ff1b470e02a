/*
 * Tracks promotions, referral (invite) offers, app-install offers and a warning banner for the
 * signed-in user, talking to the server through a PontusClient that start() creates, so start()
 * must run before any method that uses that client. Promotion ids that were seen, applied or
 * ignored live in three in-memory sets, which the constructor fills from JSON arrays in the
 * key-value store. Requests that need an authorized stream client are queued through
 * StreamClientUtils and handed back as futures that fail after a 15-second timeout. Server pushes
 * reach this class through handlers on the client's events and are passed on through this class's
 * own public events. Each time the stream client is authorized, promotions, the invite offer and
 * all offers are fetched again.
 */
package co.prisalor.app.pontus;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.PromotionActivity;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.pontus.AppInstallOffer;
import co.prisalor.pontus.InviteInfo;
import co.prisalor.pontus.Medium;
import co.prisalor.pontus.PontusClient;
import co.prisalor.pontus.PontusParameters;
import co.prisalor.pontus.Promotion;
import co.prisalor.pontus.ReferralConstants;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.CurrencyUtils;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.TaggerString;
import co.prisalor.utils.event.Event;
import co.prisalor.utils.threading.ExecutorUtils;
import co.prisalor.zeus.UserProfile;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class PontusService implements PostAuthInitializedService {

    private static final String LOG_TAG = PontusService.class.getSimpleName();

    /**
     * Null until start() assigns it, and never assigned again after that; every fetch, apply and
     * handler registration goes through it.
     */
    private PontusClient pontusClient;
    private final Context context;
    private final ZeusService zeusService;
    private final ConnectionService connectionService;
    private final ConManService conManService;
    private final KeyValueStore kvStore;

    /**
     * Fires null when the server reports no promotion, so listeners must accept null and treat it
     * as "none available".
     */
    public final Event<Promotion> promotionAvailableEvent = new Event<>("PromotionReceived");
    public final Event<String> promotionAppliedEvent = new Event<>("PromotionApplied");
    public final Event<String> supersonicOffersSupportUrlReceivedEvent = new Event<>("SupersonicOffersSupportUrl");
    /**
     * Fires the allOffers list object itself, which is the same object that getAllOffers() hands
     * out.
     */
    public final Event<List<AppInstallOffer>> offersChangedEvent = new Event<>("OffersReceived");

    /**
     * Store keys under which each id set is saved as a JSON array string.
     */
    private static final String PROMOTIONS_KEY = "promotions";
    private static final String APPLIED_PROMOTIONS_KEY = "applied_promotions";
    private static final String IGNORED_PROMOTIONS_KEY = "ignored_promotions";

    /**
     * Cached referral values; whether the amount key exists decides whether
     * fetchInviteOffer(false) can answer from the store.
     */
    private static final String INVITE_OFFER_AMOUNT = "invite_offer_amount";
    private static final String INVITE_OFFER_MINUTES = "invite_offer_minutes";

    private static final String OFFERS_SUPPORT_URL = "offers_support_url";
    /**
     * In seconds; shared by applyPromotion, fetchInviteOffer and fetchInviteInfo.
     */
    private static final int TIMEOUT_DURATION = 15;

    /**
     * Ids of every promotion already handled; a promotion whose id is missing here gets a
     * notification the first time it arrives.
     */
    private final Set<String> promotionIds = new HashSet<>();
    /**
     * Promotions in this set, or in the applied set below, never fire promotionAvailableEvent.
     */
    private final Set<String> ignoredPromotionIds = new HashSet<>();
    private final Set<String> appliedPromotionIds = new HashSet<>();

    /**
     * Last banner request, handed back unchanged while the retry window is open; null until the
     * first fetch.
     */
    private ListenableFuture<List<PontusClient.BannerContent>> bannerContentFuture = null;

    // Retry interval in milliseconds (15 minutes)
    private static final int BANNER_FETCH_RETRY_TIME = 15 * 60 * 1000;
    /**
     * Starting at 0 makes the first call always fetch, because now - 0 is far greater than 900000
     * ms.
     */
    private long lastBannerFetchTime = 0;

    /**
     * updateOffers replaces this list as a whole, while removeOffer changes it in place.
     */
    private List<AppInstallOffer> allOffers = new ArrayList<>();

    public PontusService(final Context context,
                         final ZeusService zeusService,
                         final ConnectionService connectionService,
                         final ConManService conManService,
                         final KeyValueStore kvStore) {
        this.context = context;
        this.zeusService = zeusService;
        this.connectionService = connectionService;
        this.conManService = conManService;
        this.kvStore = kvStore;
        // Loading in the constructor means the sets are filled before start() can deliver any
        // promotion.
        loadStoredPromotionIds();
    }

    @Override
    public void start() {
        // Endpoint = configured protocol prefix + host from the profile service + pontus suffix.
        final String endpoint = AppConfig.getProperty("protocol.insecure") + zeusService.getProteusEndpoint()
                + AppConfig.getProperty("endpoint.suffix.pontus");

        // The client has to exist before the handlers below attach to its events and before the
        // banner fetch uses it.
        pontusClient = new PontusClient(connectionService.getStreamClient(), MessageHandler.getInstance(), endpoint);
        fetchMessageBanner();
        registerRefreshListener();
        registerPontusEventHandlers();
    }

    public ListenableFuture<ReferralConstants> fetchReferralConstants() {
        return fetchInviteOffer(false);
    }

    /**
     * The id is read from the "id" parameter only to record it as applied; the future resolves
     * true or false from the server's answer, or fails with TimeoutException if nothing arrives
     * within 15 seconds.
     */
    public ListenableFuture<Boolean> applyPromotion(final PontusParameters promotionParams) {
        final String promotionId = promotionParams.parameters.get("id");
        WiccaLogger.debug(LOG_TAG, "Applying promotion : " + promotionId);
        final SettableFuture<Boolean> applyPromotionFuture = SettableFuture.create();
        final Runnable apply = () -> doApplyPromotion(promotionParams, promotionId, applyPromotionFuture);

        StreamClientUtils.getInstance().runOnceWhenAuthorized(apply);

        // The timer and the callback race; whichever completes the future first wins, because a
        // Guava SettableFuture ignores later set or setException calls once done.
        ExecutorUtils.scheduleOnBackgroundPool(() -> failOnTimeout(applyPromotionFuture), TIMEOUT_DURATION, TimeUnit.SECONDS);

        return applyPromotionFuture;
    }

    /**
     * Guid and address are read when this runs (after authorization), not when applyPromotion was
     * called. A server failure resolves the future with false rather than an exception, and the
     * "successful" analytics label is sent even when the server answers false.
     */
    final void doApplyPromotion(final PontusParameters promotionParams, final String promotionId,
                                final SettableFuture applyPromotionFuture) {
        final String userGuid = zeusService.getProfile().getGuid();
        final String userAddress = zeusService.getProfile().getAddress();
        Futures.addCallback(pontusClient.applyPromotion(promotionParams, userGuid, userAddress), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean applied) {
                if (applied) {
                    WiccaLogger.debug(LOG_TAG, "Promotion applied successfully");
                    // Prices are synced only when the promotion took effect, since it may change
                    // selling prices.
                    conManService.syncSellingPrices();
                    appliedPromotionIds.add(promotionId);
                    // Persisting right away keeps the applied id across restarts, so the same
                    // promotion is not offered again.
                    persistAppliedPromotionIds();
                }
                applyPromotionFuture.set(applied);
                AnalyticsTracker.getInstance().trackEventWithLabel(
                        "client_promos",
                        "promo_activated",
                        "successful");
            }

            @Override
            public void onFailure(Throwable t) {
                WiccaLogger.error(LOG_TAG, "Promotion was not applied");
                applyPromotionFuture.set(false);
                AnalyticsTracker.getInstance().trackEventWithLabel(
                        "client_promos",
                        "promo_activated",
                        "unsuccessful");
            }
        });
    }

    /**
     * Does nothing if the operation has already finished; otherwise callers waiting on the future
     * get a TimeoutException.
     */
    private static void failOnTimeout(final SettableFuture future) {
        if (!future.isDone()) { future.setException(new TimeoutException("Operation timed out")); }
    }

    /**
     * Synchronized so that concurrent callers check and update lastBannerFetchTime together and
     * share one request. Example: a fetch at time T; a call at T+10 min gets the same future back,
     * and a call at T+16 min starts a new request. The timestamp is set when the request starts,
     * so a failed fetch is not retried for 15 minutes either.
     */
    public synchronized ListenableFuture<List<PontusClient.BannerContent>> fetchMessageBanner() {
        WiccaLogger.debug(LOG_TAG, "Fetching message banner");

        final String activeCountry = zeusService.getProfile().getActiveCountry();
        final String userGuid = zeusService.getProfile().getGuid();
        final long now = System.currentTimeMillis();
        // should be updated if fetch is successful or fails
        if (now - lastBannerFetchTime > BANNER_FETCH_RETRY_TIME) {
            bannerContentFuture = pontusClient.getWarningBanners(activeCountry, userGuid);
            lastBannerFetchTime = now;
        } else {
            WiccaLogger.debug(LOG_TAG,"Not fetching banner as it was fetched {}s ago", (now - lastBannerFetchTime) / 1000);
        }
        return bannerContentFuture;
    }

    /**
     * Gets the referral constants.
     * 1) From the KVStore, if it already has the value
     * 2) From the server (if 1) is skipped or has no value)
     *
     * @param shouldFetch setting this value to false allows the method to first return the saved value in 1)
     * @return Constants required for the referral program to work.
     */
    private ListenableFuture<ReferralConstants> fetchInviteOffer(boolean shouldFetch) {
        // Only the amount key is checked; the minutes value is read from the store whether or not
        // it was ever saved.
        final ListenableFuture<ReferralConstants> constantsFuture;
        if (shouldFetch || !kvStore.contains(INVITE_OFFER_AMOUNT)) {
            final String userGuid = zeusService.getProfile().getGuid();
            final String userAddress = zeusService.getProfile().getAddress();
            final String locationCountry = zeusService.getProfile().getPrimaryCountry();

            // Profile values are captured now, but the request is sent later, once the stream
            // client is authorized.
            final SettableFuture<ReferralConstants> inviteAmountFuture = SettableFuture.create();
            final Runnable onAuthorized =
                    () -> requestInviteAmount(userGuid, userAddress, locationCountry, inviteAmountFuture);
            StreamClientUtils.getInstance().runOnceWhenAuthorized(onAuthorized);

            // The caller gets the timeout-wrapped future; the inner one is still completed by
            // requestInviteAmount.
            constantsFuture = FutureUtils.withTimeout(inviteAmountFuture, TIMEOUT_DURATION, TimeUnit.SECONDS);
        } else {
            float amount = kvStore.getFloat(INVITE_OFFER_AMOUNT);
            int minutes = kvStore.getInt(INVITE_OFFER_MINUTES);
            // The cached path completes at once and sends no network request.
            constantsFuture = Futures.immediateFuture(new ReferralConstants(amount, minutes));
        }

        return constantsFuture;
    }

    /**
     * Credits are always stored, while minutes are stored only when the offer has them, so an
     * earlier minutes value stays in the store when a later offer has none. The store is written
     * before the future completes, so a caller that is notified finds the new values already
     * stored.
     */
    final void requestInviteAmount(final String guid, final String address, final String location,
                                   final SettableFuture inviteAmountFuture) {
        Futures.addCallback(pontusClient.getInviteOfferAmount(guid, address, location), new FutureCallback<ReferralConstants>() {
            @Override
            public void onSuccess(ReferralConstants inviteOffer) {
                kvStore.putFloat(INVITE_OFFER_AMOUNT, inviteOffer.getCredits());
                if (inviteOffer.hasMinutes()) {
                    kvStore.putInt(INVITE_OFFER_MINUTES, inviteOffer.getMinutes());
                }
                inviteAmountFuture.set(inviteOffer);
            }

            @Override
            public void onFailure(Throwable t) {
                // Passes the failure on as-is, so callers see the server's error rather than
                // false.
                inviteAmountFuture.setException(t);
            }
        });
    }

    /**
     * A null result means no promotion exists: the seen and ignored sets are cleared, the seen set
     * is persisted, and null is fired so listeners drop any shown promotion. Applied ids are kept.
     * Failures are silently dropped.
     */
    private void fetchPromotion() {
        final String userGuid = zeusService.getProfile().getGuid();
        final String userAddress = zeusService.getProfile().getAddress();
        Futures.addCallback(pontusClient.getPromotion(userGuid, userAddress), new FutureCallback<Promotion>() {
            @Override
            public void onSuccess(Promotion promotion) {
                if ((promotion != null)) {
                    WiccaLogger.debug(LOG_TAG, "Promotion received : " + promotion.id);
                    handlePromotion(promotion);
                } else {
                    WiccaLogger.debug(LOG_TAG, "No promotions available");
                    promotionIds.clear();
                    ignoredPromotionIds.clear();
                    persistPromotionIds();
                    promotionAvailableEvent.fire(null);
                }
            }

            @Override
            public void onFailure(@Nullable Throwable t) {
            }
        });
    }

    /**
     * On success the received list is copied and published through updateOffers; failures are only
     * logged, and the current offers stay as they are.
     */
    public void fetchAllOffers() {
        final String userGuid = zeusService.getProfile().getGuid();
        final String userAddress = zeusService.getProfile().getAddress();
        Futures.addCallback(pontusClient.getAllOffers(userGuid, userAddress), new FutureCallback<List<AppInstallOffer>>() {
            @Override
            public void onSuccess(List<AppInstallOffer> appInstallOffers) {
                WiccaLogger.debug(LOG_TAG, "Offers received : " + appInstallOffers.size());
                ArrayList<AppInstallOffer> offersArrayList = new ArrayList<>(appInstallOffers);
                updateOffers(offersArrayList);
            }

            @Override
            public void onFailure(@Nullable Throwable t) {
                WiccaLogger.error(LOG_TAG,"fetchAllOffers request failed");
            }
        });
    }

    /**
     * Returns the live list rather than a copy, so it reflects later removals but not later
     * replacements.
     */
    public List<AppInstallOffer> getAllOffers() {
        return allOffers;
    }

    public ListenableFuture<InviteInfo> fetchInviteInfo(final Medium medium, final boolean useReferralProgramOffer) {
        final UserProfile userProfile = zeusService.getProfile();
        final String address = userProfile.getAddress();
        final String guid = userProfile.getGuid();
        final String country = userProfile.getActiveCountry();
        final SettableFuture<InviteInfo> inviteMessageF = SettableFuture.create();
        // The profile and its fields are read at call time and passed along, so the request uses
        // the profile as it was when asked for.
        final Runnable onAuthorized = () -> requestInviteInfo(userProfile, country, medium, address, guid, useReferralProgramOffer, inviteMessageF);

        StreamClientUtils.getInstance().runOnceWhenAuthorized(onAuthorized);
        return FutureUtils.withTimeout(inviteMessageF, TIMEOUT_DURATION, TimeUnit.SECONDS);
    }

    private void requestInviteInfo(final UserProfile userProfile, final String country, final Medium medium,
                                   final String address, final String guid, final boolean useReferralProgramOffer,
                                   final SettableFuture inviteMessageF) {
        final Locale locale;
        // Users for whom the profile reports India get English with their active country; everyone
        // else gets the device's configured locale.
        if (userProfile.isIndia()) {
            locale = new Locale("en", country);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        Futures.addCallback(pontusClient.getInviteMessage(medium, address, guid, locale, useReferralProgramOffer),
                FutureUtils.toFutureCallback(inviteMessageF));
    }

    /**
     * Same as formatOfferTextWithMultiplier with a multiplier of 1.
     */
    public static String formatOfferText(final String offerTemplate, final ReferralConstants referralConstants,
                                         final boolean shouldIncludeMinutes, final String currency,
                                         final float currencyRate, final String minutesUnit) {
        return formatOfferTextWithMultiplier(offerTemplate, referralConstants, shouldIncludeMinutes,
                currency, currencyRate, minutesUnit, 1);
    }

    /**
     * Example: credits 2.5, minutes 10, multiplier 3, unit "min", minutes included: the
     * currency-formatted 7.5 followed by " (30 min)", which then replaces the "amount" tag in the
     * template. Minutes appear only when the offer has them and shouldIncludeMinutes is true.
     */
    public static String formatOfferTextWithMultiplier(final String offerTemplate, final ReferralConstants referralConstants,
                                                       final boolean shouldIncludeMinutes, final String currency,
                                                       final float currencyRate, final String minutesUnit,
                                                       final int multiplier) {
        final StringBuilder offerBuilder = new StringBuilder();
        offerBuilder.append(
                CurrencyUtils.formatCurrency(referralConstants.getCredits() * multiplier, currency, currencyRate));

        if (referralConstants.hasMinutes() && shouldIncludeMinutes) {
            offerBuilder.append(" (");
            offerBuilder.append(referralConstants.getMinutes() * multiplier + " " + minutesUnit);
            offerBuilder.append(")");
        }

        final String offer = offerBuilder.toString();
        return TaggerString.from(offerTemplate).with("amount", offer).format();
    }

    public String getOffersSupportUrl() {
        // Holds whatever the last support-URL push saved.
        return kvStore.getString(OFFERS_SUPPORT_URL);
    }

    private void updateOffers(ArrayList<AppInstallOffer> offersArrayList) {
        // Copies the list, so later changes by the caller to the list it passed in do not reach
        // allOffers.
        allOffers = new ArrayList<>(offersArrayList);
        offersChangedEvent.fire(allOffers);
    }

    private boolean isNewPromotion(Promotion promotion) {
        return !promotionIds.contains(promotion.id);
    }

    /**
     * Registers a listener with the StreamClientUtils which will
     * refresh promotions, the invite offer and offers each time
     * the stream client is authorized
     */
    private void registerRefreshListener() {
        // Unlike the one-shot requests, this is registered to run on every authorization, for
        // example after a reconnect.
        final Runnable onAuth = () -> refreshAll();
        StreamClientUtils.getInstance().runRepeatedWhenAuthorized(onAuth);
    }

    final void refreshAll() {
        fetchPromotion();
        // true forces a server request; the result is not used here, but requestInviteAmount still
        // refreshes the stored values.
        fetchInviteOffer(true);
        fetchAllOffers();
    }

    private void registerPontusEventHandlers() {
        // Each client event is sent to its matching private handler below.
        pontusClient.promotionAppliedEvent.addHandler(o -> onPromotionApplied(o));
        pontusClient.promotionPushMessageReceivedEvent.addHandler(promotion -> onPromotionPushReceived(promotion));
        pontusClient.offersPushMessageReceivedEvent.addHandler(appInstallOffers -> onOffersReceived(appInstallOffers));
        pontusClient.supersonicOffersSupportUrlReceivedEvent.addHandler(url -> onOffersSupportUrlReceived(url));
        pontusClient.offerClaimedEvent.addHandler(appInstallOffer -> removeOffer(appInstallOffer));
    }

    /**
     * The same string is passed on as the event payload and used as the notification text.
     */
    private void onPromotionApplied(final String address) {
        promotionAppliedEvent.fire(address);
        conManService.syncSellingPrices();
        showPromotionNotification(address);
    }

    final void onPromotionPushReceived(final Promotion promotion) {
        WiccaLogger.debug(LOG_TAG, "Received promotion push message");
        handlePromotion(promotion);
    }

    private void onOffersReceived(List appInstallOffers) {
        // Copies the raw list from the push into a typed ArrayList before publishing.
        ArrayList<AppInstallOffer> offersArrayList = new ArrayList<>(appInstallOffers);
        updateOffers(offersArrayList);
    }

    private void onOffersSupportUrlReceived(String supportUrl) {
        saveOffersSupportUrl(supportUrl);
    }

    /**
     * Matches by id with equals. Breaking right after remove stops the for-each loop from
     * advancing over a list it has just changed, which would throw
     * ConcurrentModificationException. The event fires even when no offer matched.
     */
    private void removeOffer(AppInstallOffer claimedOffer) {
        // Search in list using id, find the matching offer and then call remove on it
        for (AppInstallOffer offer : allOffers) {
            if(offer.id.equals(claimedOffer.id)) {
                allOffers.remove(offer);
                break;
            }
        }
        offersChangedEvent.fire(allOffers);
    }

    private void showPromotionNotification(String message) {
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("co.prisalor.push.MessageHandler.NotificationText", message);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a newer
        // notification's text replaces the extra in the one already pending.
        PendingIntent pending = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtil.getInstance().showTextNotification(message, pending);
    }

    /**
     * A notification appears only the first time an id is seen, but the event fires on every
     * arrival unless the id is ignored or applied. Example: a second push of an unapplied id fires
     * the event again without a second notification. The id is recorded and persisted after both
     * checks, so the "new" test sees the state before this arrival.
     */
    private void handlePromotion(Promotion promotion) {
        if (isNewPromotion(promotion)) {
            showPromotionActivityNotification(promotion);
        }

        if (!isIgnoredPromotion(promotion) && !isAppliedPromotion(promotion)) {
            WiccaLogger.debug(LOG_TAG, "Firing new promotion received event");
            promotionAvailableEvent.fire(promotion);
            AnalyticsTracker.getInstance().trackEventWithoutLabel(
                    "client_promos",
                    "promo_received");
        }
        promotionIds.add(promotion.id);
        persistPromotionIds();
    }

    private boolean isIgnoredPromotion(Promotion promotion) {
        return ignoredPromotionIds.contains(promotion.id);
    }

    private boolean isAppliedPromotion(Promotion promotion) {
        return appliedPromotionIds.contains(promotion.id);
    }

    private void showPromotionActivityNotification(Promotion promotion) {
        Intent intent = new Intent(context, PromotionActivity.class);
        intent.putExtra("url", promotion.targetUrl);
        // FLAG_ONE_SHOT lets the notification's PendingIntent be used only once.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationUtil.getInstance().showTextNotification(promotion.text, pending);
    }

    private void loadStoredPromotionIds() {
        String promotionIdsJSONString = kvStore.getString(PROMOTIONS_KEY);
        WiccaLogger.debug(LOG_TAG, "PromotionIds loaded from store : " + promotionIdsJSONString);
        promotionIds.addAll(parseIdSet(promotionIdsJSONString));

        String appliedPromotionIdsJSONString = kvStore.getString(APPLIED_PROMOTIONS_KEY);
        WiccaLogger.debug(LOG_TAG, "AppliedPromotionIds loaded from store : " + appliedPromotionIdsJSONString);
        appliedPromotionIds.addAll(parseIdSet(appliedPromotionIdsJSONString));

        String ignoredPromotionIdsJSONString = kvStore.getString(IGNORED_PROMOTIONS_KEY);
        WiccaLogger.debug(LOG_TAG, "IgnoredPromotionIds loaded from store : " + ignoredPromotionIdsJSONString);
        ignoredPromotionIds.addAll(parseIdSet(ignoredPromotionIdsJSONString));
    }

    /**
     * Null input gives an empty set. On a JSON error the exception is logged and whatever ids were
     * collected before the error are returned, which is none if the string is not a JSON array.
     */
    private static Set<String> parseIdSet(final String jsonIds) {
        final Set<String> ids = new HashSet<>();
        if (jsonIds != null) {
            try {
                JSONArray jsonIdArray = new JSONArray(jsonIds);
                for (int j = 0; j < jsonIdArray.length(); j++) {
                    ids.add(jsonIdArray.getString(j));
                }
            } catch (JSONException e) {
                WiccaLogger.logException(LOG_TAG, e);
            }
        }
        return ids;
    }

    private void persistPromotionIds() {
        persistIds(promotionIds, PROMOTIONS_KEY);
    }

    private void persistAppliedPromotionIds() {
        persistIds(appliedPromotionIds, APPLIED_PROMOTIONS_KEY);
    }

    /**
     * Rewrites the whole set under the key each time, replacing the previous array.
     */
    private void persistIds(final Set<String> ids, final String key) {
        JSONArray idArray = new JSONArray(ids);
        String idJsonArrayString = idArray.toString();
        kvStore.putString(key, idJsonArrayString);
        WiccaLogger.debug(LOG_TAG, "Persisted information to disk : " + idJsonArrayString);
    }

    private void saveOffersSupportUrl(String supportUrl) {
        // The URL is stored before the event fires, so listeners that call getOffersSupportUrl()
        // see the new value.
        kvStore.putString(OFFERS_SUPPORT_URL, supportUrl);
        supersonicOffersSupportUrlReceivedEvent.fire(supportUrl);
    }
}
