/*
 * Builds every long-lived app service once, in init, and keeps each in a static field for the
 * getters. Each service is created after the services and key-value stores it takes, so the
 * statements in init follow dependency order, with ConnectionService and ZeusService first because
 * most later services take them. Services that implement PostAuthInitializedService are also
 * collected in a list, which is handed in order to AuthorizationService.authorize as the last
 * step. Stores come from KVStoreManager and the phonebook client from ModuleFactory, so
 * ModuleFactory.init must run before this init.
 */
package co.prisalor.app.factories;

import android.content.Context;

import co.prisalor.R;
import co.prisalor.app.AuthorizationService;
import co.prisalor.app.ConnectionService;
import co.prisalor.app.KonotorService;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.RecentContactsService;
import co.prisalor.app.analytics.MedusaAnalyticsService;
import co.prisalor.app.apollo.ApolloService;
import co.prisalor.app.atropos.AtroposService;
import co.prisalor.app.atropos.IncomingCallDetectorService;
import co.prisalor.app.call_log.RingoCallLogService;
import co.prisalor.app.callinterceptor.CallInterceptService;
import co.prisalor.app.confundo.ConfundoService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.event_tracking.SimChangeEventService;
import co.prisalor.app.kuber.KuberService;
import co.prisalor.app.location_detection.LocationUpdateService;
import co.prisalor.app.location_detection.RoamingWarnService;
import co.prisalor.app.modules.ConfigModule;
import co.prisalor.app.modules.PhonebookService;
import co.prisalor.app.pontus.PontusService;
import co.prisalor.app.push.PushService;
import co.prisalor.app.services.AccountManagerService;
import co.prisalor.app.services.RatingService;
import co.prisalor.app.services.UserPreferenceService;
import co.prisalor.app.services.VerificationService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.utils.country_data.CountryData;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.apputils.updates.UpdateService;
import co.prisalor.kvstore.JsonKVStore;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.phonebook.PhonebookWriter;

import java.util.ArrayList;
import java.util.List;

public class ServiceFactory {
  /**
   * Set only by init and never reassigned elsewhere in this class; each getter returns null if it
   * is called before init.
   */
  private static ConnectionService connectionService;
  private static ZeusService zeusService;
  private static CallInterceptService callInterceptService;
  private static KonotorService konotorService;
  private static OnboardingService onboardingService;
  private static KuberService kuberService;
  private static PhonebookService phonebookService;
  private static ConfundoService confundoService;
  private static UpdateService updateService;
  private static PontusService pontusService;
  private static ConManService conManService;
  private static RingoCallLogService ringoCalllogservice;
  private static RecentContactsService recentContactsService;
  private static RoamingWarnService roamingWarnService;
  private static AtroposService atroposService;
  private static VerificationService verificationService;
  private static ConfigService configService;
  private static UserPreferenceService userPreferenceService;
  private static PhonebookWriter phonebookWriter;
  private static IncomingCallDetectorService incomingCallDetectorService;
  private static LocationUpdateService locationUpdateService;
  private static SimChangeEventService simChangeEventService;
  private static AuthorizationService authorizationService;
  private static RatingService ratingService;
  private static AccountManagerService accountManagerService;
  private static ApolloService apolloService;
  private static MedusaAnalyticsService medusaAnalyticsService;
  private static PushService pushService;

  /**
   * A second call replaces every static instance with new objects and authorizes the new list
   * again.
   */
  public static void init(Context context) {
    /**
     * Mark services like streams, zeus, etc which need to initialize post auth
     * into this list
     */
    List<PostAuthInitializedService> postAuthInitializedServices = new ArrayList<>();

    // Created first because nearly every later service, and StreamClientUtils, takes it as a
    // constructor argument.
    connectionService = new ConnectionService(KVStoreManager.getStreamsStore(), context);
    postAuthInitializedServices.add(connectionService);

    // The contacts account name, type and MIME type come from app resources; the last argument
    // picks a staging label when ConfigModule reports the staging server. The same writer is
    // shared by ConfundoService and PhonebookService.
    phonebookWriter = new PhonebookWriter(
      context.getContentResolver(),
      context.getString(R.string.account_name),
      context.getString(R.string.account_type),
      context.getString(R.string.contact_mime_type),
      ConfigModule.isStagingServer() ? "Ringo-Staging" :
        "Ringo"
    );

    JsonKVStore zeusStore = KVStoreManager.getZeusStore();
    JsonKVStore inviteStore = KVStoreManager.getInviteStore();
    zeusService = new ZeusService(context, connectionService, zeusStore, inviteStore);
    postAuthInitializedServices.add(zeusService);
    // Runs after both services it takes exist; the instance it sets up is then queued for the
    // post-auth start like the services.
    StreamClientUtils.init(zeusService, connectionService);
    postAuthInitializedServices.add(StreamClientUtils.getInstance());

    KeyValueStore kvStore = KVStoreManager.getOnboardingStore();
    onboardingService = new OnboardingService(kvStore, zeusService, connectionService);
    // AuthorizationService wraps onboardingService and is what startPostAuthServices calls at the
    // end, so it must be created before that step.
    authorizationService = new AuthorizationService(onboardingService);

    KeyValueStore accountManagerStore = KVStoreManager.getAccountManagerStore();
    accountManagerService = new AccountManagerService(context, accountManagerStore, onboardingService);

    KeyValueStore kvUpdateService = KVStoreManager.getUpdateServiceStore();
    updateService = new UpdateService(context, kvUpdateService);
    JsonKVStore jsonKVStore = KVStoreManager.getRingoCallLogStore();
    ringoCalllogservice = new RingoCallLogService(jsonKVStore);
    recentContactsService = new RecentContactsService(context);

    // User preferences live in the default store, which clearAllStores also clears.
    KeyValueStore userPreferenceStore = KVStoreManager.getDefaultStore();
    userPreferenceService = new UserPreferenceService(userPreferenceStore);
    JsonKVStore configRepoStore = KVStoreManager.getCountryDataStore();
    // Country data is created from the app assets just before ConfigService is built with the
    // country_data JSON store.
    CountryData.createInstance(context.getAssets());
    configService = new ConfigService(configRepoStore, zeusService);
    // The verification screen picks missed call or OTP by them before sign-in, so they are fetched now too.
    configService.start();
    // ConfigService is both started at once and queued for the post-auth step, so it takes part in
    // both.
    postAuthInitializedServices.add(configService);

    // KonotorService takes configService, and PushService takes konotorService, so these three
    // must stay in this order.
    konotorService = new KonotorService(context, zeusService, onboardingService, configService);
    medusaAnalyticsService = new MedusaAnalyticsService(context, zeusService, connectionService);
    postAuthInitializedServices.add(medusaAnalyticsService);
    KeyValueStore pushKVStore = KVStoreManager.getPushServiceStore();
    pushService = new PushService(context, zeusService, konotorService, connectionService, pushKVStore);
    postAuthInitializedServices.add(pushService);

    KeyValueStore roamingStore = KVStoreManager.getRoamingStore();
    // ConnectivityChangeReceiver reaches this instance through getRoamingWarnService once the app
    // is ready, and CallInterceptService takes it below.
    roamingWarnService = new RoamingWarnService(context, onboardingService, zeusService, roamingStore);

    // Its constructor runs the SIM check right away; no getter in this class exposes this
    // instance.
    simChangeEventService = new SimChangeEventService(context, KVStoreManager.getEventTrackingStore());

    // KuberService gets the kuber store, held in a local named conmanStore; ConManService takes no
    // store here.
    KeyValueStore conmanStore = KVStoreManager.getKuberStore();

    kuberService = new KuberService(zeusService, connectionService, conmanStore);
    postAuthInitializedServices.add(kuberService);

    // Must come after ringoCalllogservice, updateService and configService, which are all passed
    // in.
    conManService = new ConManService(context,
      zeusService,
      onboardingService,
      configService,
      ringoCalllogservice,
      connectionService,
      updateService);
    postAuthInitializedServices.add(conManService);
    KeyValueStore kvstore = KVStoreManager.getConfundoStore();
    KeyValueStore cli_kvstore = KVStoreManager.getConfundoCliStore();

    // Takes two separate stores, confundo_store and confundo_cli_store, plus the shared
    // phonebookWriter.
    confundoService = new ConfundoService(zeusService,
      connectionService,
      updateService,
      phonebookWriter, kvstore, cli_kvstore);
    postAuthInitializedServices.add(confundoService);

    KeyValueStore phonebookStore = KVStoreManager.getPhonebookStore();
    // Takes ModuleFactory.getPhonebookClient, which is null unless ModuleFactory.init ran earlier,
    // and also conManService and confundoService, so it must follow them.
    phonebookService = new PhonebookService(
      context,
      phonebookStore,
      ModuleFactory.getPhonebookClient(),
      zeusService,
      onboardingService,
      conManService,
      confundoService,
      phonebookWriter);

    // Built from services created above, including roamingWarnService and userPreferenceService;
    // it is not queued for the post-auth start.
    callInterceptService = new CallInterceptService(context, zeusService, confundoService, configService, roamingWarnService, userPreferenceService);


    KeyValueStore pontusKvStore = KVStoreManager.getPontusStore();

    // Depends on conManService and has its own pontus_service store.
    pontusService = new PontusService(context, zeusService, connectionService, conManService, pontusKvStore);
    postAuthInitializedServices.add(pontusService);

    locationUpdateService = new LocationUpdateService(context, onboardingService, zeusService, connectionService);
    postAuthInitializedServices.add(locationUpdateService);

    JsonKVStore atroposStore = KVStoreManager.getAtroposStore();
    atroposService = new AtroposService(
      zeusService,
      onboardingService,
      conManService,
      confundoService,
      connectionService,
      atroposStore
    );
    postAuthInitializedServices.add(atroposService);
    KeyValueStore verificationStore = KVStoreManager.getVerificationStore();
    verificationService = new VerificationService(
      zeusService,
      connectionService,
      verificationStore
    );
    // Takes atroposService, so it must follow it; like callInterceptService, it is not in the
    // post-auth list.
    incomingCallDetectorService = new IncomingCallDetectorService(context, atroposService, zeusService);

    KVStoreManager.getCallLogStore();

    KeyValueStore ratingKvStore = KVStoreManager.getRatingStore();
    ratingService = new RatingService(ratingKvStore);

    apolloService = new ApolloService(zeusService, connectionService);
    postAuthInitializedServices.add(apolloService);

    // Runs last so that every queued service exists before any of them is authorized.
    startPostAuthServices(postAuthInitializedServices);
  }

  /**
   * The getters return the instances set by init, or null before it runs.
   */
  public static ConnectionService getConnectionService() {
    return connectionService;
  }

  public static OnboardingService getOnboardingService() {
    return onboardingService;
  }

  public static ZeusService getZeusService() {
    return zeusService;
  }

  public static PhonebookService getPhonebookService() {
    return phonebookService;
  }

  public static ConfundoService getConfundoService() {
    return confundoService;
  }

  public static KuberService getKuberService() {
    return kuberService;
  }

  public static UpdateService getUpdateService() {
    return updateService;
  }

  public static CallInterceptService getCallInterceptService() {
    return callInterceptService;
  }

  public static PontusService getPontusService() {
    return pontusService;
  }

  public static RingoCallLogService getRingoCallLogService() {
    return ringoCalllogservice;
  }

  public static RecentContactsService getRecentContactsService() {
    return recentContactsService;
  }

  public static ConManService getConManService() {
    return conManService;
  }

  public static RoamingWarnService getRoamingWarnService() {
    return roamingWarnService;
  }

  public static AtroposService getAtroposService() {
    return atroposService;
  }

  public static VerificationService getVerificationService() {
    return verificationService;
  }

  public static ConfigService getConfigService() {
    return configService;
  }

  public static UserPreferenceService getUserPreferenceService() {
    return userPreferenceService;
  }

  public static KonotorService getKonotorService() {
    return konotorService;
  }

  public static AccountManagerService getAccountManagerService() {
    return accountManagerService;
  }

  public static RatingService getRatingService() {
    return ratingService;
  }

  public static ApolloService getApolloService() {
    return apolloService;
  }

  /**
   * Passes each service to authorize in the order it was added, so connectionService goes first
   * and apolloService last.
   */
  private static void startPostAuthServices(List<PostAuthInitializedService> services){
    for(PostAuthInitializedService service: services) {
      authorizationService.authorize(service);
    }
  }

}
