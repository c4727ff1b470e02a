/*
 * Sends the device location and network country to the server, starting a new attempt on an app
 * foreground only when a day has passed since the last send. The foreground handler is registered
 * in start. When the device has network location and Play Services is available, a Play Services
 * client is connected. The first fused fix is sent, and the client then unregisters and
 * disconnects. Otherwise one update is requested from the Android network provider through a
 * future. Both paths end in sendLocationUpdate, which needs a user name, queues the packet until
 * the stream is authorized, records an analytics event and stamps lastSent.
 */
package co.prisalor.app.location_detection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import co.prisalor.app.ConnectionService;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.PostAuthInitializedService;
import co.prisalor.app.utils.StreamClientUtils;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.AnalyticsEvent;
import co.prisalor.utils.app.AppUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import to.talk.doorProxy.protocol.DoorContract;
import to.talk.stream.packets.serverProxy.OutgoingPacket;

public class LocationUpdateService implements PostAuthInitializedService, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String LOG_TAG = LocationUpdateService.class.getSimpleName();

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the long literal keeps the product in long arithmetic.
     */
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final ZeusService zeusService;
    private final OnboardingService onboardingService;
    private final ConnectionService connectionService;

    /**
     * Null when the device lacks network location or Play Services is unavailable;
     * requestLocationIfDue then falls back to the LocationManager path.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Wall-clock time of the last queued send; 0 makes the first foreground after construction
     * due.
     */
    private long lastSent = 0;

    public LocationUpdateService(Context context,
                                 OnboardingService onboardingService,
                                 ZeusService zeusService,
                                 ConnectionService connectionService) {

        this.context = context;
        this.onboardingService = onboardingService;
        this.zeusService = zeusService;
        this.connectionService = connectionService;

        int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Without the network location feature the client is never built and the field keeps its
        // default null.
        if (hasNetworkLocationFeature(context)) {
            if (statusCode == ConnectionResult.SUCCESS) {
                buildGoogleApiClient();
            } else {
                googleApiClient = null;
            }
        }
    }

    /**
     * Runs on every foreground event; the due check inside keeps requests to one per day after a
     * successful send.
     */
    @SuppressWarnings("unused")
    private void onAppForegrounded(Void ignored) {
        requestLocationIfDue();
    }

    @Override
    public void start() {
        // Until start is called no location request is made.
        AppUtils.getInstance().appInForeground.addHandler(this::onAppForegrounded);
    }

    /**
     * Registers this object for both connection callbacks; the client is only built here, and
     * connect is called later by requestLocationIfDue.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .build();
    }

    private static boolean hasNetworkLocationFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    private void requestLocationIfDue() {
        // With lastSent 0 the first check is due. After a send at time T, foregrounds before T +
        // 86,400,000 ms do nothing.
        if (System.currentTimeMillis() - lastSent >= DAY_IN_MILLIS) {
            // Connecting leads to onConnected, which starts the fused location request.
            if (googleApiClient != null) {
                //Connect to Google API for Getting Location Information once,
                // then disconnect it.
                googleApiClient.connect();
            } else {
                fetchLocationFromProviders();
            }
        }
    }

    /**
     * Nothing is sent if the network provider is disabled, because the future is then never
     * completed.
     */
    private void fetchLocationFromProviders() {
        final ListenableFuture<Location> locationFuture;
        try {
            locationFuture = fetchLastLocation();
        } catch (SecurityException ex) {
            // Location permission is missing: nothing is sent, and a later foreground tries again.
            WiccaLogger.error(LOG_TAG, ex);
            return;
        }

        // The callback fires once, when the single network-provider update sets the future.
        Futures.addCallback(locationFuture, new FutureCallback<Location>() {
            @Override
            public void onSuccess(Location location) {
                sendLocationUpdate(location);

            }

            @Override
            public void onFailure(Throwable throwable) {
                WiccaLogger.warn(LOG_TAG, "Some Error happened While collecting Location Data.",
                        new Exception(throwable));
            }
        });
    }

    private void sendLocationUpdate(Location location) {
        // Without a user name nothing is sent and lastSent stays unchanged, so the next foreground
        // tries again.
        if (onboardingService.hasUserName()) {
            final String userJid = zeusService.getProfile().getAddress();

            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String isoCountry = telephonyManager.getNetworkCountryIso();
            sendLocationToServer(userJid, location.getLatitude(), location.getLongitude(), isoCountry);
            // Stamped when the packet is queued, not when it is delivered.
            lastSent = System.currentTimeMillis();
        }
    }

    private void sendLocationToServer(String userJid, double latitude, double longitude, String isoCountry) {

        WiccaLogger.debug(LOG_TAG, "Sending Location Information to server : " + userJid);
        final OutgoingPacket locationUpdatePacket = LocationUpdatePacketMaker.createLocationUpdatePacket(userJid, latitude,
                longitude, isoCountry);

        // The packet is built now but handed to sendPacket only once the stream is authorized.
        StreamClientUtils.getInstance().runOnceWhenAuthorized(() -> sendPacket(userJid, locationUpdatePacket));

        final AnalyticsEvent event = new AnalyticsEvent("user_current_country")
                .addAnalyticsParameter("lat", latitude)
                .addAnalyticsParameter("long", longitude)
                .addAnalyticsParameter("country", isoCountry);

        MedusaAnalyticsTracker.getInstance().enqueueEvent(event);
    }

    /**
     * Sends the packet as an OMS packet through the current stream client, addressed by the user's
     * address.
     */
    final void sendPacket(String userJid, OutgoingPacket locationUpdatePacket) {
        connectionService.getStreamClient().sendTypedPacket(userJid, locationUpdatePacket, DoorContract.Type.OMS_PACKET);
    }

    /**
     * Reached after googleApiClient.connect(); LocationRequest.create() supplies the default
     * request settings.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // A SecurityException here means location permission is missing; it is logged and the
            // client is disconnected so a later foreground can connect again.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, LocationRequest.create(), this);
        } catch (SecurityException ex) {
            WiccaLogger.error(LOG_TAG, ex);
            googleApiClient.disconnect();
        }
    }

    /**
     * No action is taken; lastSent is untouched, so a later due foreground calls connect again.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Failure is ignored; the next due foreground retries the connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // The isConnected check drops fixes that arrive after disconnect. The first accepted fix
        // is sent, then updates are removed and the client is disconnected, so a later due
        // foreground can reconnect.
        if (location != null && googleApiClient.isConnected()) {
            WiccaLogger.info(LOG_TAG, "Location information received from the device from Play Service :: " + location.toString());
            sendLocationUpdate(location);
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    /**
     * Returns a future set by the first network-provider fix. If that provider is disabled, the
     * future is returned unset. A null looper makes the callback run on the calling thread's
     * looper.
     */
    private ListenableFuture<Location> fetchLastLocation() {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final SettableFuture<Location> locationInfo = SettableFuture.create();

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    WiccaLogger.info(LOG_TAG, "Location information received from the device from Android Service :: " + location.toString());

                    locationInfo.set(location);
                    // Unregisters at once, so at most one fix sets the future.
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }

                @Override
                public void onProviderEnabled(String s) {

                }

                @Override
                public void onProviderDisabled(String s) {

                }
            }, null);
        }
        return locationInfo;
    }
}
