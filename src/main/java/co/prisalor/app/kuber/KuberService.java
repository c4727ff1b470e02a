/*
 * Keeps the user's billing state (balance, conversion rate, auto top-up settings, free credit and
 * paid status) in sync with a KuberClient and caches it in a key-value store. start() must run
 * before the other calls, because it creates the client, hooks its push events and schedules
 * performInitialSync for whenever the stream client is authorized. Requests read the guid and
 * address from the ZeusService profile and pass them to the client. Replies are written to kvStore
 * before the matching public Event fires, so listeners can read the cached value. Getters such as
 * getConversionRate only read the store and never make a request.
 */
package co.prisalor.app.kuber;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.KVStoreManager;
import co.prisalor.app.utils.AppsFlyerTracker;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;
import co.prisalor.kuber.KuberClient;
import co.prisalor.kuber.callbacks.AutoTopUpStateCallback;
import co.prisalor.kuber.callbacks.BalanceReceivedCallback;
import co.prisalor.kuber.callbacks.ConversionRateReceivedCallback;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.push.MessageHandler;
import co.prisalor.utils.FutureUtils;
import co.prisalor.utils.event.Event;
import co.prisalor.zeus.UserProfile;

import com.facebook.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.concurrent.TimeUnit;

public class KuberService implements PostAuthInitializedService {
    private static final String LOG_TAG = KuberService.class.getSimpleName();

    /**
     * Used as the balance currency and as the target currency of conversion-rate requests.
     */
    private static final String DEFAULT_CURRENCY = "USD";
    /**
     * Once this flag is stored as true, performInitialSync stops asking the server whether the
     * user has paid.
     */
    private static final String IS_PAID_USER = "is_paid_user";
    private static final String FREE_CREDIT = "free_credit";
    private static final String AUTO_TOP_UP_ENABLED_KEY = "auto_top_up_enabled";
    private static final String AUTO_TOP_UP_AMOUNT_KEY = "auto_top_up_amount";
    private static final String CONVERSION_RATE_KEY = "conversion_rate";
    private static final String CHANGE_AUTO_TOP_UP_AMOUNT_MESSAGE_KEY = "change_auto_top_up_amount_message";
    /**
     * In seconds; applied only to a free-credit request that goes to the server.
     */
    private static final int TIMEOUT_DURATION = 15;
    public static final int NUM_OF_HOURS_TO_ACCEPT_OFFER = 48;

    private final ZeusService zeusService;
    private final ConnectionService connectionService;
    private final KeyValueStore kvStore;

    /**
     * Null until start() runs, so every method that talks to the server needs start() called
     * first.
     */
    private KuberClient kuberClient;

    public final Event<Float> balanceChangeEvent = new Event<>("BalanceChange");
    public final Event<Float> conversionRateChangeEvent = new Event<>("ConversionChange");
    public final Event<Boolean> autoTopUpStatusChangeEvent = new Event<>("AutoTopUpStatusChange");
    public final Event<Float> autoTopUpAmountChangeEvent = new Event<>("AutoTopUpAmountChange");

    public KuberService(ZeusService zeusService, ConnectionService connectionService, KeyValueStore kvStore) {
        this.zeusService = zeusService;
        this.connectionService = connectionService;
        this.kvStore = kvStore;
    }

    @Override
    public void start() {
        // The client must exist before its events are subscribed and before the first sync is
        // scheduled.
        kuberClient = new KuberClient(connectionService.getStreamClient(), MessageHandler.getInstance());
        subscribeToClientEvents();
        scheduleStartup();
    }

    /**
     * Returns the free credit; the cached value is used when present.
     */
    public ListenableFuture<Float> requestFreeCredit() {
        return fetchFreeCredit(false);
    }

    public float getConversionRate() {
        return kvStore.getFloat(CONVERSION_RATE_KEY);
    }

    public void fetchConversionRate(final ConversionRateReceivedCallback callback) {
        final String zGuid = zeusService.getProfile().getGuid();
        final String email = zeusService.getProfile().getAddress();
        final String targetCurrencyCode = DEFAULT_CURRENCY;
        // USD goes in as the target and the profile's own currency code as the source; the reply
        // is cached before the optional callback runs.
        kuberClient.requestConversionRate(zGuid, email, targetCurrencyCode, getCurrencyCode(),
                (fromCurrency, toCurrency, conversionRate) -> notifyConversionRateReceived(
                        callback, fromCurrency, toCurrency, conversionRate));
    }

    private void notifyConversionRateReceived(
            final ConversionRateReceivedCallback callback, String fromCurrency, String toCurrency,
            float conversionRate) {
        // Storing first means a callback that calls getConversionRate already sees the new value.
        storeConversionRate(conversionRate);
        // performInitialSync passes null because it only wants the cache and event updated.
        if (callback != null) {
            callback.onConversionRateReceived(fromCurrency, toCurrency, conversionRate);
        }
    }

    public void fetchBalance(BalanceReceivedCallback callback) {
        String zGuid = zeusService.getProfile().getGuid();
        String email = zeusService.getProfile().getAddress();
        // The reply goes straight to the caller; nothing is cached here, unlike the conversion
        // rate.
        kuberClient.requestBalance(zGuid, email, DEFAULT_CURRENCY, callback);
    }

    public boolean isAutoTopUpEnabled() {
        return kvStore.getBoolean(AUTO_TOP_UP_ENABLED_KEY);
    }

    public float getAutoTopUpAmount() {
        return kvStore.getFloat(AUTO_TOP_UP_AMOUNT_KEY);
    }

    public void setAutoTopUp(final boolean enable, final AutoTopUpStateCallback callback) {
        // The update waits until the stream client is authorized and then runs once.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> updateAutoTopUp(enable, callback));
    }

    final void updateAutoTopUp(boolean enable, final AutoTopUpStateCallback callback) {
        String zGuid = zeusService.getProfile().getGuid();
        final String email = zeusService.getProfile().getAddress();
        kuberClient.updateAutoTopUpState(
                zGuid,
                email,
                enable,
                (isEnabled, isChanged, topUpAmount) -> notifyAutoTopUpState(
                        callback, isEnabled, isChanged, topUpAmount));
    }

    /**
     * The callback must not be null. It is told of the new state before the store is updated and
     * the events fire.
     */
    private void notifyAutoTopUpState(AutoTopUpStateCallback callback, boolean isEnabled, boolean isChanged, float topUpAmount) {
        callback.onStateReceived(isEnabled, isChanged, topUpAmount);
        onAutoTopUpStatusUpdated(isEnabled, isChanged, topUpAmount);
    }

    public void fetchInitialCredit() {
        String zGuid = zeusService.getProfile().getGuid();
        String email = zeusService.getProfile().getAddress();
        // Despite the method name, this asks for the auto top-up state; the reply updates the
        // store and fires both auto top-up events.
        kuberClient.requestAutoTopUpState(zGuid, email,
                (isEnabled, isChanged, topUpAmount) -> onAutoTopUpStatusUpdated(
                        isEnabled, isChanged, topUpAmount));
    }

    public String getAutoTopUpChangeMessage() {
        return kvStore.getString(CHANGE_AUTO_TOP_UP_AMOUNT_MESSAGE_KEY);
    }


    public void clearAutoTopUpChangeMessage() {
        kvStore.remove(CHANGE_AUTO_TOP_UP_AMOUNT_MESSAGE_KEY);
    }

    /**
     * Ends a visit to the billing pages: what was paid there is not known here, so balance,
     * rate, auto top-up, credit and paid status are all fetched again once authorized.
     */
    public void clearSession() {
        StreamClientUtils.getInstance().runOnceWhenAuthorized(this::performInitialSync);
    }

    private ListenableFuture<Float> fetchFreeCredit(boolean forceRequest) {
        // With forceRequest false and a cached value present, no request is made and the future
        // completes at once.
        if (!forceRequest && kvStore.contains(FREE_CREDIT)) {
            return Futures.immediateFuture(kvStore.getFloat(FREE_CREDIT));
        } else {
            final String zGuid = zeusService.getProfile().getGuid();
            final String email = zeusService.getProfile().getAddress();
            // Profile values are read now, so a request that waits for authorization still uses
            // the profile as it was at call time.
            final String country = zeusService.getProfile().getPrimaryCountry();

            // Completed later by onInitialCreditFetched when the server replies.
            final SettableFuture<Float> temp = SettableFuture.create();
            StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> fetchCreditFromKuber(zGuid, email, country, temp));
            // The returned future is the timeout wrapper, not temp itself.
            return FutureUtils.withTimeout(temp, TIMEOUT_DURATION, TimeUnit.SECONDS);
        }
    }

    private void fetchCreditFromKuber(String zGuid, String email, String country, SettableFuture<Float> future) {
        kuberClient.requestInitialCredit(zGuid, email, country,
                freeCredit -> onInitialCreditFetched(future, freeCredit));
    }

    private void onInitialCreditFetched(SettableFuture<Float> future, float freeCredit) {
        WiccaLogger.debug(LOG_TAG, "Initial credit fetched from kuber : " + freeCredit);
        // Caching here is what lets a later requestFreeCredit return without a request.
        kvStore.putFloat(FREE_CREDIT, freeCredit);
        future.set(freeCredit);
    }

    private void storeConversionRate(float conversionRate) {
        kvStore.putFloat(CONVERSION_RATE_KEY, conversionRate);
        // Fired after the store write, so handlers can read the new rate through
        // getConversionRate.
        conversionRateChangeEvent.fire(conversionRate);
    }

    private void scheduleStartup() {
        // Runs on every authorization rather than once, so each reconnect refreshes all the cached
        // billing state.
        StreamClientUtils.getInstance().runRepeatedWhenAuthorized(this::performInitialSync);
    }

    final void performInitialSync() {
        subscribeToBalance();
        fetchConversionRate(null);
        fetchInitialCredit();
        // The returned future is discarded; the call is made only so the reply refreshes the
        // cached free credit.
        fetchFreeCredit(true);
        if (!kvStore.getBoolean(IS_PAID_USER)) {
            checkIfPaidUser();
        }
    }

    private void subscribeToBalance() {
        // Each balance reply updates the profile and fires balanceChangeEvent.
        fetchBalance(this::setBalance);
    }

    private void checkIfPaidUser() {
        String zGuid = zeusService.getProfile().getGuid();
        String email = zeusService.getProfile().getAddress();
        final ListenableFuture<Boolean> result = kuberClient.requestUserDetails(zGuid, email);
        Futures.addCallback(result, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                WiccaLogger.debug(LOG_TAG, "Paid user? :" + result);
                if (result) {
                    kvStore.putBoolean(IS_PAID_USER, true);
                    KeyValueStore eventTrackingStore = KVStoreManager.getEventTrackingStore();
                    // This flag lives in the event-tracking store, so the first-payment purchase
                    // and AppsFlyer event are sent at most once per that store.
                    if (!eventTrackingStore.getBoolean("reported_fb_first_payment")) {
                        WiccaApplication appInstance = WiccaApplication.getInstance();
                        final AppEventsLogger fbLogger = AppEventsLogger.newLogger(appInstance.getApplicationContext(), AppConfig.getProperty("facebook.app_id"));
                        fbLogger.logPurchase(BigDecimal.ONE, Currency.getInstance("USD"));
                        AppsFlyerTracker.trackFirstPayment();
                        eventTrackingStore.putBoolean("reported_fb_first_payment", true);
                    }
                    // This report is sent whenever the check returns true. Because IS_PAID_USER is
                    // then stored, later syncs skip the check and do not report again.
                    AdWordsConversionReporter.reportWithConversionId(
                            WiccaApplication.getInstance().getApplicationContext(),
                            AppConfig.getProperty("adwords.conversion_id"),
                            "CONVERSION_LABEL_PLACEHOLDER", // send the label for this conversion
                            "0", // send the value of the conversion
                            false); // set repeatable boolean
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }

        });
    }

    final void onAutoTopUpStatusUpdated(boolean isEnabled, boolean isChanged, float topUpAmount) {
        WiccaLogger.debug(LOG_TAG, "Updating AutoTopUpStatus: " + isEnabled);
        // Both values are stored before either event fires, so a handler of one event sees both
        // fields already up to date.
        kvStore.putBoolean(AUTO_TOP_UP_ENABLED_KEY, isEnabled);
        kvStore.putFloat(AUTO_TOP_UP_AMOUNT_KEY, topUpAmount);
        autoTopUpStatusChangeEvent.fire(isEnabled);
        autoTopUpAmountChangeEvent.fire(topUpAmount);
    }

    private void updateProfileBalance(float balance) {
        UserProfile profile = zeusService.getProfile();
        // The balance is saved through ZeusService on a copy of the profile it returns, not in
        // kvStore.
        profile.setBalance(balance);
        zeusService.updateProfile(profile);
    }

    private String getCurrencyCode() {
        String cc = zeusService.getProfile().getCurrencyCode();
        WiccaLogger.debug(LOG_TAG, "Currency Code : " + cc);
        return cc;
    }

    private void subscribeToClientEvents() {
        // Balance pushes follow the same path as fetched balances, and top-up change messages are
        // kept until clearAutoTopUpChangeMessage removes them.
        kuberClient.balanceNotificationEvent.addHandler(e -> onBalanceUpdated(e));
        kuberClient.changeAutoTopUpAmountEvent.addHandler(e -> storeAutoTopUpChangeMessage(e));
    }


    private void onBalanceUpdated(Float balance) {
        setBalance(balance);
        // A pushed balance change also refreshes the auto top-up state, because a top-up may have
        // caused it.
        fetchInitialCredit();
    }

    private void storeAutoTopUpChangeMessage(String e) {
        kvStore.putString(CHANGE_AUTO_TOP_UP_AMOUNT_MESSAGE_KEY, e);
    }

    /**
     * Shared by fetched and pushed balances; the profile is updated before listeners are told.
     */
    private void setBalance(Float balanceUpdate) {
        updateProfileBalance(balanceUpdate);
        balanceChangeEvent.fire(balanceUpdate);
    }


}
