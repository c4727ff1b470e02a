/*
 * Static bootstrap for the VoIP stack. initialize stores its collaborators in static fields,
 * installs logging, creates the PSIP instance, registers stat collectors and starts SIP
 * asynchronously. While SIP starts it copies the beep asset and begins observing the network. Once
 * startup succeeds, configureServices runs at once if the user already has a name, otherwise on
 * the signup-completed event. configureServices sets the endpoint and the account service that
 * buildSipAccount and startCallStats read, so those depend on it having run. Until initialize
 * runs, getContext and getConManService return null.
 */
package co.prisalor.app.activecall.contracts;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import co.prisalor.app.OnboardingService;
import co.prisalor.app.activecall.AccountService;
import co.prisalor.app.activecall.CallBeepEmitter;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.FirewallTester;
import co.prisalor.app.activecall.FormatUtils;
import co.prisalor.app.activecall.LoggerFactoryImpl;
import co.prisalor.app.activecall.ProximitySensor;
import co.prisalor.app.activecall.PstnCallStateEventPublisher;
import co.prisalor.app.activecall.RingoExecutors;
import co.prisalor.app.activecall.SipServerEndpoint;
import co.prisalor.app.activecall.SoundManager;
import co.prisalor.app.activecall.stat.CallStatManager;
import co.prisalor.app.activecall.stat.DeviceMetrics;
import co.prisalor.app.activecall.stat.MedusaCallStatReporter;
import co.prisalor.app.activecall.stat.TwoWayDiffStatStreamer;
import co.prisalor.app.call_log.RingoCallLogService;
import co.prisalor.app.conman.ConManService;
import co.prisalor.app.conman.ConfigService;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.services.VoipCallNotificationService;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.contacts.store.ContactsStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.utils.network.NetworkUtils;
import co.prisalor.utils.network.objects.NetworkState;
import co.prisalor.zeus.UserProfile;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.droid.sipwrapper.stat.StatAccumulator;
import co.dornevex.psip.PSIP;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VoipApplication
{
    static final String LOG_TAG = VoipApplication.class.getSimpleName();
    private static Context context;

    private static ConManService conManService;
    /**
     * Assigned only in configureServices, so it stays null until SIP has started and the user has
     * a name.
     */
    private static SipServerEndpoint sipServerEndpoint;
    private static IAccountService accountService;
    private static StatAccumulator s_statAccumulator;
    private static ContactsStore contactsStore;
    private static RingoCallLogService ringoCallLogService;
    private static ZeusService zeusService;

    public static void initialize(Context context, ZeusService zeusService,
        OnboardingService onboardingService, ConManService conManService,
        ContactsStore contactsStore, RingoCallLogService ringoCallLogService)
    {
        WiccaLogger.info(LOG_TAG, "init VoipApplication");
        // The context is stored before copyBeepAsset, which reads it back through getContext().
        VoipApplication.context = context;
        VoipApplication.zeusService = zeusService;
        VoipApplication.conManService = conManService;
        VoipApplication.contactsStore = contactsStore;
        VoipApplication.ringoCallLogService = ringoCallLogService;

        LoggerFactoryImpl loggerFactory = new LoggerFactoryImpl();
        // The same factory is handed to PSIP on the next line.
        LogFactoryWrapper.init(loggerFactory);

        ISIP isip = new PSIP(context, RingoExecutors.sip, loggerFactory);
        // Kept in a static field so startCallStats can pass it to CallStatManager after SIP
        // startup.
        s_statAccumulator = new StatAccumulator();
        s_statAccumulator.register();

        new TwoWayDiffStatStreamer().register();

        // Startup runs asynchronously; the steps below proceed without waiting for it.
        ListenableFuture<Void> initFuture = isip.start();

        copyBeepAsset();

        observeNetwork(context);

        Futures.addCallback(initFuture, new FutureCallback<Void>()
        {
            @Override
            public void onSuccess(Void result)
            {
                WiccaLogger.info(LOG_TAG, "ZSip initialization complete");
                // Without a user name the services are configured later, from the signup-completed
                // handler added below.
                if (onboardingService.hasUserName())
                {
                    configureServices(context, isip);
                }
                else
                {
                    onboardingService.signupCompletedEvent.addHandler(v -> onSignupCompleted(context, isip, v));
                }
            }

            void onSignupCompleted(Context context, ISIP isip, Void none)
            {
                configureServices(context, isip);
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                WiccaLogger.error(LOG_TAG, "Unable to initialize SIP module", throwable);
            }
        });
    }

    private static void configureServices(Context context, ISIP isip)
    {
        sipServerEndpoint = new SipServerEndpoint();

        // The active country selects which proxy endpoints are used.
        String country = zeusService.getProfile().getActiveCountry();

        ConfigService configService = ServiceFactory.getConfigService();
        sipServerEndpoint.setEndpoints(configService.getProxyEndPoints(country));

        // Must follow setEndpoints, because buildSipAccount reads the endpoint and realm from
        // sipServerEndpoint.
        initAccountService(isip);

        SoundManager.initialize((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // CallManager needs accountService, so initAccountService comes first. The later
        // getInstance() calls rely on this initialization.
        CallManager.initialize(isip, contactsStore, accountService, ringoCallLogService);
        VoipCallNotificationService.initialize(context, CallManager.getInstance());
        FirewallTester.initialize();

        String fileDir = context.getFilesDir().getAbsolutePath();
        CallBeepEmitter beepEmitter = new CallBeepEmitter(
            CallManager.getInstance(), fileDir + File.separator + "beep.wav");
        beepEmitter.start();

        ProximitySensor proximitySensor = new ProximitySensor(
            (PowerManager)context.getSystemService(Context.POWER_SERVICE),
            CallManager.getInstance(),
            SoundManager.getInstance());

        // GSM call states reach CallManager and the call screen through this listener; it is made
        // on the main thread, which has a looper.
        RingoExecutors.ui.execute(() -> ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
            .listen(new PstnCallStateEventPublisher(), PhoneStateListener.LISTEN_CALL_STATE));

        // Start call stat manager that reports Call Summary Stat
        startCallStats(s_statAccumulator, isip);
    }

    // Starting call stats reporter that records call summary stats
    private static void startCallStats(StatAccumulator statAccumulator, ISIP voipInstance) {
        // Runs last, because it reads the endpoint and port that configureServices set on
        // sipServerEndpoint.
        DeviceMetrics devMetCollector = new DeviceMetrics(Runtime.getRuntime());
        MedusaCallStatReporter medusaCallStatReporter = new MedusaCallStatReporter(MedusaAnalyticsTracker.getInstance(),
            zeusService.getProfile().getGuid());
        new CallStatManager(context, medusaCallStatReporter, statAccumulator, devMetCollector,
            CallManager.getInstance(), voipInstance, sipServerEndpoint.getEndpoint(),
            sipServerEndpoint.getPort())
            .registerForEvents();
    }


    public static ConManService getConManService() {
        return conManService;
    }

    public static Context getContext() {
        return context;
    }

    private static void copyBeepAsset() {
        try {
            // A failure is only logged, and startup continues without the beep file on disk.
            copyAsset(getContext(), "beep.wav");
            WiccaLogger.info(LOG_TAG, "Beep asset successfully copied");

        }
        catch(IOException e) {
            WiccaLogger.warn(LOG_TAG, "could not copy beep file", e);
        }
    }

    /**
     * Overwrites any existing file with the same name in private app storage; streams are
     * closed even if a read or write throws.
     */
    private static  void copyAsset(Context context, String filename) throws IOException
    {
        AssetManager assetManager = context.getAssets();

        try (InputStream in = assetManager.open(filename);
             FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {

            final byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop. The file is copied in chunks
            // of up to 1024 bytes.
            while((read = in.read(buffer)) > 0){
                out.write(buffer, 0, read);
            }
        }

    }


    private static void initAccountService(ISIP isip)
    {
        accountService = AccountService.getInstance(isip);
        accountService.setAccount(buildSipAccount());
        // The handler ignores its phoneNumber argument; buildSipAccount reads the active number
        // from the profile again.
        zeusService.activeNumberChangeEvent.addHandler(phoneNumber -> onActiveNumberChanged(isip, phoneNumber));
    }

    /**
     * Unregisters the account currently held, then replaces it with one built from the new active
     * number.
     */
    private static void onActiveNumberChanged(ISIP isip, String phoneNumber)
    {
        // The old account is unregistered while it is still the one getAccount returns, before
        // being replaced.
        isip.unregister(accountService.getAccount());
        accountService.setAccount(buildSipAccount());
    }

    private static SipAccount buildSipAccount()
    {
        String phoneNumber = FormatUtils.formatNumber(zeusService.getProfile().getActiveNumber());
        UserProfile userProfile = zeusService.getProfile();
        String sipAddress = sipServerEndpoint.getEndpoint();
        String sipRealm = sipServerEndpoint.getRealm();

        // Example: guid "g1" and token "tokenABC" give "g1-toke". A token shorter than four
        // characters makes substring throw.
        String accountUid = userProfile.getGuid()+'-'+userProfile.getToken().substring(0,4);
        // The formatted number is used twice: on its own, and as the user part of an address on a
        // fixed domain. The endpoint becomes a TCP SIP URI that is passed twice; for endpoint "h"
        // it is "sip:h;transport=TCP".
        return new SipAccount(
                accountUid,
                phoneNumber,
                userProfile.getToken(),
                phoneNumber + "@voodoo.com",
                "sip:" + sipAddress + ";transport=TCP",
                sipRealm,
                "sip:" + sipAddress +";transport=TCP");
    }

    private static void observeNetwork(Context context)
    {
        // Each network state change is forwarded to onNetworkStateChanged with the context
        // captured at initialize.
        NetworkUtils.getNetworkInfoProvider(context)
            .addNetworkListener(event -> onNetworkStateChanged(context, event));
    }

    private static void onNetworkStateChanged(Context context, NetworkState stateEvent)
    {
        if (stateEvent == NetworkState.Connected && NetworkUtils.getInstance(context).isFastNetwork()) {}
    }
}
