/*
 * Lists the levels a network rating can take, in declaration (ordinal) order.
 */
package co.dornevex.droid.sipwrapper.events;

public enum NetworkRating {
    UNKNOWN, NO_NETWORK, VERY_BAD, BAD, NORMAL, PERFECT
}
