/*
 * Connectivity check plus listener registration, implemented by NetworkUtils.
 */
package co.prisalor.utils.network;

import co.prisalor.utils.network.objects.NetworkListener;

public interface NetworkInfoProvider {

    boolean isConnected();

    void addNetworkListener(NetworkListener networkListener);
}
