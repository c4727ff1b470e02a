/*
 * Immutable event that carries the NetworkType seen when IPManager detected an address change.
 */
package co.prisalor.utils.network;

import co.prisalor.utils.network.objects.NetworkType;

public class IpChangedEvent {
    public final NetworkType networkType;

    public IpChangedEvent(NetworkType networkType) {
        this.networkType = networkType;
    }
}
