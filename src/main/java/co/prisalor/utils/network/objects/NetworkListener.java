/*
 * Callback interface receiving each reported connected or disconnected network state.
 */
package co.prisalor.utils.network.objects;

public interface NetworkListener {
    void onNetworkStateChanged(NetworkState networkState);
}
