/*
 * Answers connectivity questions from live ConnectivityManager and TelephonyManager queries. Their
 * integer type codes are translated through two lookup tables built once in the constructor. It
 * also caches a Connected/Disconnected state that ConnectivityBroadcastReceiver pushes in through
 * setNetworkState, and each change is passed on to registered listeners. isFastNetwork builds on
 * getNetworkInfo, so editing either table changes which links count as fast.
 */
package co.prisalor.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import co.prisalor.utils.network.objects.MobileNetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkConnectionType;
import co.prisalor.utils.network.objects.NetworkInfo;
import co.prisalor.utils.network.objects.NetworkListener;
import co.prisalor.utils.network.objects.NetworkState;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class implements NetworkInfoProvider and provides NetworkInfo details
 * by taking care of interpreting various system API meant to fetch Network details
 *
 * TelephonyManager, ConnectivityManager etc.
 *
 * networkDetails returned will give details as to the network type like
 * WIFI, MOBILE, OTHER, etc and sub category details of network types like
 * TWO_G, THREE_G, FOUR_G for mobile network
 *
 */
public class NetworkUtils implements NetworkInfoProvider {

    /**
     * Created lazily by getInstance; the context passed on that first call is kept for every later
     * query.
     */
    private static NetworkUtils instance;
    private final Context context;
    /**
     * The synchronized wrapper guards single calls, but iteration still needs an explicit lock on
     * the set, which setNetworkState takes.
     */
    private final Set<NetworkListener> networkListeners = Collections.synchronizedSet(new HashSet<NetworkListener>());
    /**
     * Starts from the live state at construction; after that it changes only through
     * setNetworkState.
     */
    private NetworkState networkState;
    /**
     * Keys are ConnectivityManager TYPE_ codes. SparseArray.get returns null for an unmapped key,
     * and getNetworkInfo turns that null into OTHER.
     */
    private SparseArray<NetworkConnectionType> networkConnectionTypeMap;
    /**
     * Keys are TelephonyManager NETWORK_TYPE_ codes, with the same null-to-OTHER fallback.
     */
    private SparseArray<MobileNetworkConnectionType> mobileNetworkConnectionTypeMap;
    private String currentIPAddress;

    private NetworkUtils(Context context) {
        this.context = context;
        this.networkState = getCurrentNetworkState(context);
        // Both tables must exist before getNetworkInfo runs, because it uses them without a null
        // check. This constructor is the only place they are built.
        initMobileNetworkTypeMap();
        initConnectionTypeMap();
    }

    /**
     * Returns the same singleton as getInstance, typed as the interface.
     */
    public static NetworkInfoProvider getNetworkInfoProvider(Context context) {
        return getInstance(context);
    }

    public static NetworkUtils getInstance(Context context) {
        // Once the instance exists, later calls ignore their context argument.
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    @Override
    public void addNetworkListener(NetworkListener networkListener) {
        synchronized (networkListeners) {
            networkListeners.add(networkListener);
        }
    }

    /**
     * Called by ConnectivityBroadcastReceiver. Listeners hear only real transitions: Connected
     * followed by Connected notifies nobody, while Connected followed by Disconnected calls each
     * listener once with Disconnected. Callbacks run on the caller's thread while the set's lock
     * is held.
     */
    void setNetworkState(NetworkState newNetworkState) {
        if (networkState == null || networkState != newNetworkState) {
            this.networkState = newNetworkState;
            synchronized (networkListeners) {
                for (NetworkListener networkListener : networkListeners) {
                    networkListener.onNetworkStateChanged(networkState);
                }
            }
        }
    }

    /**
     * An active TYPE_MOBILE network on LTE gives MOBILE with FOUR_G, and Wi-Fi gives WIFI with no
     * mobile type set. An unmapped type code gives OTHER, and so does having no active network at
     * all, so OTHER alone does not mean disconnected.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkDetails;
        // getActiveNetworkInfo is called once, so the checked value is the one that is used.
        android.net.NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetworkInfo != null ) {
                int networkTypeId = activeNetworkInfo.getType();
                NetworkConnectionType networkType = networkConnectionTypeMap.get(networkTypeId);
                if (networkType == null) {
                    networkType = NetworkConnectionType.OTHER;
                }
                networkDetails = new NetworkInfo(networkType);
                if (networkType == NetworkConnectionType.MOBILE) {
                    // Only mobile links consult telephony, and an unlisted radio code becomes
                    // OTHER.
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    MobileNetworkConnectionType mobileNetworkType =
                            mobileNetworkConnectionTypeMap.get(telephonyManager.getNetworkType());
                    if (mobileNetworkType == null) {
                        mobileNetworkType = MobileNetworkConnectionType.OTHER;
                    }
                    networkDetails.setMobileConnectionType(mobileNetworkType);
                }
        } else {
            networkDetails = new NetworkInfo(NetworkConnectionType.OTHER);
        }

        return networkDetails;
    }

    /**
     * Only the CONNECTED detailed state counts. CONNECTING, SUSPENDED or a missing
     * ConnectivityManager all read as Disconnected.
     */
    private static NetworkState getCurrentNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.getDetailedState() == android.net.NetworkInfo.DetailedState.CONNECTED) {
                return NetworkState.Connected;
            }
        }
        return NetworkState.Disconnected;
    }

    private void initConnectionTypeMap() {
        networkConnectionTypeMap = new SparseArray<>();
        // Bluetooth, dummy and Ethernet links are grouped as OTHER, the same bucket as unmapped
        // types.
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_BLUETOOTH, NetworkConnectionType.OTHER);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_DUMMY, NetworkConnectionType.OTHER);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_ETHERNET, NetworkConnectionType.OTHER);

        networkConnectionTypeMap.put(ConnectivityManager.TYPE_WIFI, NetworkConnectionType.WIFI);
        // WiMAX is grouped with Wi-Fi, so it also counts as fast in isFastNetwork.
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_WIMAX, NetworkConnectionType.WIFI);

        // Every mobile sub-type (DUN, HIPRI, MMS, SUPL) maps to MOBILE, which triggers the
        // telephony lookup in getNetworkInfo.
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE, NetworkConnectionType.MOBILE);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE_DUN, NetworkConnectionType.MOBILE);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE_HIPRI, NetworkConnectionType.MOBILE);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE_MMS, NetworkConnectionType.MOBILE);
        networkConnectionTypeMap.put(ConnectivityManager.TYPE_MOBILE_SUPL, NetworkConnectionType.MOBILE);
    }

    private void initMobileNetworkTypeMap() {
        mobileNetworkConnectionTypeMap = new SparseArray<>();
        // 1xRTT maps to TWO_G here, as in IPHelper.getNetworkType.
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_1xRTT, MobileNetworkConnectionType.TWO_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_GPRS, MobileNetworkConnectionType.TWO_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_EDGE, MobileNetworkConnectionType.TWO_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_CDMA, MobileNetworkConnectionType.TWO_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_IDEN, MobileNetworkConnectionType.TWO_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_UMTS, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_0, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_A, MobileNetworkConnectionType.THREE_G );
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_EVDO_B, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_EHRPD, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_HSPA, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_HSDPA, MobileNetworkConnectionType.THREE_G);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_HSUPA,MobileNetworkConnectionType.THREE_G);
        // HSPAP keeps its own value rather than THREE_G or FOUR_G, and isFastNetwork treats it
        // like THREE_G.
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_HSPAP, MobileNetworkConnectionType.HSPAP);
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_LTE, MobileNetworkConnectionType.FOUR_G);
        // Listing UNKNOWN explicitly gives the same OTHER result that the null fallback would.
        mobileNetworkConnectionTypeMap.put(TelephonyManager.NETWORK_TYPE_UNKNOWN, MobileNetworkConnectionType.OTHER);
    }

    @Override
    public boolean isConnected() {
        // Queries the system on every call instead of returning the cached networkState, so the
        // result can disagree with the state last set through setNetworkState.
        return isNetworkConnected();
    }

    /**
     * Uses NetworkInfo.isConnected rather than the detailed-state test in getCurrentNetworkState.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isFastNetwork() {
        // Goes through the singleton's getNetworkInfo, so each call makes fresh system queries.
        final NetworkInfo netInfo = NetworkUtils.getInstance(context).getNetworkInfo();
        boolean wifi = netInfo.getConnectionType() == NetworkConnectionType.WIFI;
        MobileNetworkConnectionType mobileNetworkConnectionType = netInfo.getMobileConnectionType();
        boolean threeG = (mobileNetworkConnectionType == MobileNetworkConnectionType.THREE_G) ||
                (mobileNetworkConnectionType == MobileNetworkConnectionType.HSPAP);
        boolean fourG = mobileNetworkConnectionType == MobileNetworkConnectionType.FOUR_G;

        // Fast means Wi-Fi (including WiMAX) or a mobile link of THREE_G, HSPAP or FOUR_G. For
        // example, a mobile EDGE link maps to TWO_G, so wifi, threeG and fourG are all false and
        // the result is false.
        return (wifi || fourG || threeG);
    }

}
