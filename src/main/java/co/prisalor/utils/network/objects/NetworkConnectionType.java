/*
 * Top-level connection kinds: Wi-Fi, mobile, or any other transport.
 */
package co.prisalor.utils.network.objects;

public enum NetworkConnectionType {
    WIFI,
    MOBILE,
    OTHER
}
