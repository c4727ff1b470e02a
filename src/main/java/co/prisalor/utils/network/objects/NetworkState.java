/*
 * Two-valued network state passed to NetworkListener callbacks: connected or disconnected.
 */
package co.prisalor.utils.network.objects;

public enum NetworkState {
    Connected,
    Disconnected
}
