/*
 * Reads device network facts in two ways. getIpAddresses walks every network interface for
 * non-loopback IPv4 addresses. The static getNetworkType reduces the active connection to a coarse
 * NetworkType using ConnectivityManager and, for non-Wi-Fi links, the TelephonyManager radio type.
 * IPManager uses both to decide when to post an IpChangedEvent.
 */
package co.prisalor.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.network.objects.NetworkType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class IPHelper {

    private static final String LOGTAG = IPHelper.class.getSimpleName();

    /**
     * Addresses come back in interface enumeration order, so callers that take the first entry
     * depend on that order. The list is filled in place, so if enumeration throws partway, the
     * addresses gathered so far are still returned after the warning. An empty list means either
     * that none were found or that the first call failed.
     */
    public List<String> getIpAddresses() {
        List<String> ipAddresses = new ArrayList<>();
        try {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces) {
                WiccaLogger.trace(LOGTAG, "network interface is up - " +
                        networkInterface.isUp() + " , name:  " + networkInterface.getDisplayName());
                if (networkInterface.isUp()) {
                    List<InetAddress> inetAddressList = Collections.list(networkInterface.getInetAddresses());
                    for (InetAddress addr : inetAddressList) {
                        if (!addr.isLoopbackAddress() && !addr.isAnyLocalAddress()) {
                            String ipAddr = addr.getHostAddress().toUpperCase();

                            if (InetAddressUtils.isIPv4Address(ipAddr)) // Supports only IPV4
                                ipAddresses.add(ipAddr);
                        }
                    }
                }
            }
            return ipAddresses;
        } catch (Exception e) {
            WiccaLogger.warn(LOGTAG, "unable to get ip address", e);
        }
        return ipAddresses;
    }

    public static NetworkType getNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        NetworkType networkType = NetworkType.UNKNOWN;

        // With no active network the result is UNKNOWN, and telephony is never consulted.
        if (activeNetwork == null) {
            return networkType;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkType.WIFI;
        } else {
            int networktypeIndex = telephonyManager.getNetworkType();
            switch (networktypeIndex) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkType = NetworkType.TWO_G;
                    break;

                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkType = NetworkType.THREE_G;
                    break;

                // HSPAP counts as FOUR_G here, whereas NetworkUtils gives it its own HSPAP value.
                // IDEN is not listed here and stays UNKNOWN.
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = NetworkType.FOUR_G;
                    break;

                // Unknown and unlisted codes leave networkType at UNKNOWN.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
            }
        }

        return networkType;
    }
}
