/*
 * Mobile connection generations, with HSPAP and a catch-all OTHER value.
 */
package co.prisalor.utils.network.objects;

public enum MobileNetworkConnectionType {
    TWO_G,
    THREE_G,
    HSPAP,
    FOUR_G,
    OTHER
}
