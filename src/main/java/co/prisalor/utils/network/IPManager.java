/*
 * Keeps the first IPv4 address reported by IPHelper. Each time ConnectivityBroadcastReceiver
 * signals a possible network change, it compares the current address with the stored one; if they
 * differ, it posts an IpChangedEvent on the default EventBus and then stores the new address. The
 * single instance is created lazily and keeps the context from its first getInstance call.
 */
package co.prisalor.utils.network;

import android.content.Context;

import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.network.objects.NetworkType;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IPManager {

    private static final String LOG_TAG = IPManager.class.getSimpleName();

    private static EventBus eventBus;
    private static Context context;
    private static IPManager instance;
    private final IPHelper ipHelper;
    private String currentIpAddress;


    private IPManager(Context context) {
        IPManager.context = context;
        this.ipHelper = new IPHelper();
        // Because the stored address is seeded here, the first check compares against the address
        // at creation time, and creation itself posts no event.
        this.currentIpAddress = getCurrentIpAddress();
        eventBus = EventBus.getDefault();
    }

    public static synchronized IPManager getInstance(Context context) {
        if (instance == null) {
            instance = new IPManager(context);
        }
        return instance;
    }

    public void onPossibleNetworkChange() {
        NetworkType type = IPHelper.getNetworkType(context);
        String newIpAddress = getCurrentIpAddress();
        WiccaLogger.debug(LOG_TAG, "On possible network change. NetworkType: {}, IP: {}", type, newIpAddress);
        if (hasIpChanged()) {
            WiccaLogger.debug(LOG_TAG, "Firing ip change event, old ip: {}. new ip: {}",
                    currentIpAddress, newIpAddress);
            eventBus.post(new IpChangedEvent(type));
            currentIpAddress = newIpAddress;
        }
    }

    private boolean hasIpChanged() {
        String existingIp = currentIpAddress;
        String newIpAddress = getCurrentIpAddress();
        // A null-to-null pair counts as unchanged, while null to an address, or an address to
        // null, counts as changed.
        if (existingIp == null)
            return newIpAddress != null;

        return !existingIp.equals(newIpAddress);
    }

    private String getCurrentIpAddress() {
        List<String> ipAddresses = ipHelper.getIpAddresses();
        // An empty list maps to null, meaning no address.
        return (ipAddresses.size() > 0 ? ipAddresses.get(0) : null);
    }

}
