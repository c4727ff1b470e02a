/*
 * Flat network kind combining Wi-Fi with mobile generations, plus UNKNOWN.
 */
package co.prisalor.utils.network.objects;

public enum NetworkType {
    WIFI,
    TWO_G,
    THREE_G,
    FOUR_G,
    UNKNOWN
}
